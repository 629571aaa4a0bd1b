package cn.alravan.download;

/**
 * @ClassName: DownloadRecord
 * @Description: 一条下载记录，即 download 表中的一行
 */
public class DownloadRecord {

	/**
	 * 下载地址
	 */
	String url;

	/**
	 * 目标文件路径
	 */
	String path;

	/**
	 * 文件总大小，未知时为 0
	 */
	long totalSize;

	/**
	 * 已下载的大小
	 */
	volatile long downloadedSize;

	/**
	 * 下载状态，见 DownloadJob 的 STATE_ 常量
	 */
	volatile int state;

	public DownloadRecord() {
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public int getState() {
		return state;
	}
}
