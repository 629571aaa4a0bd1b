package cn.alravan.http;

/**
 * @ClassName: IHttpDuty
 * @Description: 执行一次 HTTP 请求并返回结果
 */
public interface IHttpDuty {

	/**
	 * Returns the response body as a string.
	 */
	public String post();
}
