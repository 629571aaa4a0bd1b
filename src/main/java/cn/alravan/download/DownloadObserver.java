package cn.alravan.download;

public interface  DownloadObserver {
	/**
	 * 任务增加
	 * @param task
	 */
  void onNewTaskAdded(DownloadJob task);

  /**
   * 任务状态改变,包括任务失败，任务停止，任务完成
   */
  void onTaskStateChanged(DownloadJob task);

  /**
   * 任务被删除
   * @param job
   */
  void onTaskDeleted(DownloadJob job);
  
  /**
   * 当文件下载大小改变时调用
   */
  void onTaskProgressChanged(DownloadJob task);
}
