/*
 * Holds two static helpers: a connectivity check, and a factory that builds a new HTTP client with
 * 20-second timeouts for each caller, which then owns it and must shut it down.
 */
package cn.alravan.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * @ClassName: NetworkHelper
 * @Description: 网络状态检查以及 HTTP 客户端的创建
 */
public class NetworkHelper {

	/**
	 * 连接与读取的超时时间，单位毫秒
	 */
	private static final int TIMEOUT = 20 * 1000;

	/**
	 * 当前活动网络存在且可用时返回 true，没有活动网络视为不可用
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * 创建一个带有连接和读取超时的 HttpClient，用完后由调用者关闭其连接管理器。
	 * 只注册 http：httpclient 的 SSLConnectionSocketFactory 依赖 Android 自带的同名旧类中没有的字段，
	 * 在 Android 上无法加载。不请求压缩，使响应的长度与 Range 续传按文件的字节计算。
	 */
	public static HttpClient getHttpClient(Context ctx) {
		// The connect timeout limits how long a connection may take to open, and the socket
		// timeout limits the wait for each read, not the whole transfer.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT).build();
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		// BasicHttpClientConnectionManager keeps a single connection, so a client serves one
		// request at a time; DownloadJob builds one per download and shuts it down afterwards.
		return HttpClientBuilder.create().setDefaultRequestConfig(config)
				.setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.disableContentCompression().build();
	}
}
