/*
 * Lists the kinds of download failure; each carries a Chinese message, and toString returns that
 * message instead of the constant's name.
 */
package cn.alravan.download;

/**
 * @ClassName: ExceptionType
 * @Description: 下载过程中可能出现的异常类型
 */
enum ExceptionType {
	FILE_LENGTH_ERROR("文件下载大小有误"), CREATE_FILE_FAILED("创建文件失败"), SDCARD_NO_ENOUGHT_SPACE(
			"手机存储卡空间不足"), NETWORK_EXCEPTION("网络异常"), PAUSE_OR_CANCEL("用户暂停或取消下载");

	private String name;

	ExceptionType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}

}
