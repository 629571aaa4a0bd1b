/*
 * Carries a download error together with an ExceptionType and a description equal to the detail
 * message.
 */
package cn.alravan.download;

class DownloadProtocolException extends Exception {

	private static final long serialVersionUID = -2366271190572797882L;

	private ExceptionType type;
	
	private String description;
	
	/**
	 * With this constructor or the throwable-only one, the type and description stay null.
	 */
	public DownloadProtocolException() {
		super();
	}

	public DownloadProtocolException(ExceptionType type,String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
		this.type = type;
		description = detailMessage;
	}

	
	public DownloadProtocolException(ExceptionType type,String detailMessage) {
		super(detailMessage);
		this.type = type;
		description = detailMessage;
	}



	public DownloadProtocolException(Throwable throwable) {
		super(throwable);
	}

	public ExceptionType getExceptionType(){
		return type;
	}
	
	public String getExceptionMessage(){
		return description;
	}
}
