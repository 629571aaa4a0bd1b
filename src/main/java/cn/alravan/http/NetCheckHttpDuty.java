/*
 * Wraps another IHttpDuty so that its post runs only when NetworkHelper reports the network as
 * available; otherwise it returns null.
 */
package cn.alravan.http;

import android.content.Context;

/**
 * @ClassName: NetCheckHttpDuty
 * @Description: 在网络可用时才执行被包装的请求，否则返回 null
 */
public class NetCheckHttpDuty implements IHttpDuty {
	private IHttpDuty duty;
	private Context ctx;

	public NetCheckHttpDuty(Context ctx, IHttpDuty duty) {
		this.duty = duty;
		this.ctx = ctx;
	}

	@Override
	public String post() {
		if (!NetworkHelper.isNetworkAvailable(ctx)) {
			System.out.println("网络不可用------------");
			// The wrapped duty is not called here, so callers get null without any request being
			// made.
			return null;
		} else {
			System.out.println("网络可用----------");
			return duty.post();
		}

	}

}
