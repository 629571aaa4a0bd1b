/*
 * Checks that NetCheckHttpDuty runs its wrapped request only while the active network is
 * connected, and returns null otherwise. The test relies on Robolectric starting with a connected
 * active network, then replaces it with a disconnected one and then with none.
 */
package cn.alravan.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetCheckHttpDutyTest {

	@Test
	public void postsOnlyWhenTheActiveNetworkIsAvailable() {
		Context ctx = RuntimeEnvironment.getApplication();
		// A one-element array lets the lambda bump a counter it could not reassign as a local.
		final int[] calls = {0};
		NetCheckHttpDuty duty = new NetCheckHttpDuty(ctx, () -> {
			calls[0]++;
			return "answer";
		});
		assertEquals("answer", duty.post());
		assertEquals(1, calls[0]);

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi network replaces the connected default.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
				NetworkInfo.State.DISCONNECTED));
		assertNull(duty.post());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(duty.post());
		// The count still being 1 shows that neither offline post reached the request.
		assertEquals(1, calls[0]);
	}
}
