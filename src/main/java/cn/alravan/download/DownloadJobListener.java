package cn.alravan.download;

public interface DownloadJobListener {
	
	/**
	 * 下载进度改变时调用
	 * @param task
	 */
	void onDownloading(DownloadJob task);
	/**
	 * 下载状态改变时调用
	 * @param task
	 */
	void onDownloadStateChanged(DownloadJob task,int fromState);
}
