/*
 * Drives the shared BitmapLoader against the local test server and checks its paths: fetching over
 * HTTP with downsampling, a processor and a saved file; reading from the file without a request; a
 * 404; the removal of a file cut off mid-download; a single fetch for a URL bound twice while
 * queued; and a view rebound before its old image arrives. Each image is a transparent PNG encoded
 * by ImageIO, and results are seen through the drawable set on the view once the main looper has
 * run.
 */
package cn.alravan.bitmap;

import static cn.alravan.TestHttpServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import cn.alravan.TestHttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TestHttpServer server = new TestHttpServer();

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB image is enough, since the tests only check sizes and bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    private static Bitmap awaitBitmap(ImageView iv) throws InterruptedException {
        // The bitmap is set on the main thread, so this waits through waitFor, which keeps running
        // the main looper.
        waitFor(() -> iv.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    @Test
    public void loadsOverHttpThenFromItsFileAndLeavesA404Empty() throws Exception {
        byte[] png = png(40, 20);
        server.files.put("/a.png", png);
        File file = new File(tmp.getRoot(), "a.png");

        // Over HTTP: downsampled to the view's width, processed, then shown; the file is written.
        ImageView viaHttp = new ImageView(RuntimeEnvironment.getApplication());
        // A layout of 10 × 10 gives the view a width of 10, so the 40-pixel-wide PNG is expected
        // back 10 pixels wide.
        viaHttp.layout(0, 0, 10, 10);
        // A one-element array lets the lambda count calls.
        final int[] processed = {0};
        BitmapLoader.getInstance().bindBitmapToView(viaHttp, server.url("/a.png"), file, bm -> {
            processed[0]++;
            return bm;
        });
        assertEquals(10, awaitBitmap(viaHttp).getWidth());
        assertEquals(1, processed[0]);
        // The file holds the bytes as served, not the downsampled bitmap.
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));

        // From the file, for a URL that the server does not serve.
        ImageView viaFile = new ImageView(RuntimeEnvironment.getApplication());
        // The server has no /gone.png, so a bitmap can only come from the file written above.
        BitmapLoader.getInstance().bindBitmapToView(viaFile, server.url("/gone.png"), file, null);
        assertEquals(40, awaitBitmap(viaFile).getWidth());
        // The request log shows the file was used without any request for the URL.
        assertFalse(server.requests.contains("/gone.png"));

        // A 404 with no file leaves the view without a bitmap.
        ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
        BitmapLoader.getInstance().bindBitmapToView(missing, server.url("/404.png"), null, null);
        // Waiting for the request first, then sleeping and running the looper, gives a late result
        // time to reach the view before the check.
        waitFor(() -> server.requests.contains("/404.png"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.contains("/404.png"));
        assertFalse(missing.getDrawable() instanceof BitmapDrawable);

        // A download that breaks off leaves no part of the file, which a later load would decode.
        server.files.put("/cut.png", png);
        server.cut.add("/cut.png");
        // The gate makes the server send half the body and then wait, and the cut entry makes it
        // drop the connection instead of sending the rest.
        server.gate = new CountDownLatch(1);
        File part = new File(tmp.getRoot(), "cut.png");
        BitmapLoader.getInstance().bindBitmapToView(new ImageView(RuntimeEnvironment.getApplication()),
                server.url("/cut.png"), part, null);
        // Releasing the gate only after part of the body is on disk ensures there is a partial
        // file to remove.
        waitFor(() -> part.length() > 0);
        server.gate.countDown();
        waitFor(() -> !part.exists());
        assertFalse(part.exists());
    }

    @Test
    public void sameUrlBoundTwiceWhileQueuedIsFetchedOnceAndShownInBothViews() throws Exception {
        server.files.put("/busy1.png", png(4, 4));
        server.files.put("/busy2.png", png(4, 4));
        server.files.put("/z.png", png(8, 8));
        // With the gate set, each whole-body response stops after its first half, holding its pool
        // thread.
        server.gate = new CountDownLatch(1);
        BitmapLoader loader = BitmapLoader.getInstance();
        Context ctx = RuntimeEnvironment.getApplication();
        // Both pool threads wait inside a download, so the next task stays queued.
        loader.bindBitmapToView(new ImageView(ctx), server.url("/busy1.png"), null, null);
        loader.bindBitmapToView(new ImageView(ctx), server.url("/busy2.png"), null, null);
        // Two requests logged means both busy downloads are under way and waiting at the gate.
        waitFor(() -> server.requests.size() >= 2);
        ImageView first = new ImageView(ctx);
        ImageView second = new ImageView(ctx);
        // These two binds for the same URL arrive while no thread is free, so both are queued at
        // once.
        loader.bindBitmapToView(first, server.url("/z.png"), null, null);
        loader.bindBitmapToView(second, server.url("/z.png"), null, null);
        server.gate.countDown();

        assertEquals(8, awaitBitmap(first).getWidth());
        assertEquals(8, awaitBitmap(second).getWidth());
        Thread.sleep(200);
        // The sleep lets any second fetch reach the server before the count is checked.
        assertEquals(1, Collections.frequency(server.requests, "/z.png"));
    }

    @Test
    public void aViewReboundBeforeItsImageIsShownKeepsTheNewImage() throws Exception {
        server.files.put("/old.png", png(6, 6));
        server.files.put("/new.png", png(12, 12));
        BitmapLoader loader = BitmapLoader.getInstance();
        Context ctx = RuntimeEnvironment.getApplication();
        ImageView other = new ImageView(ctx);
        loader.bindBitmapToView(other, server.url("/new.png"), null, null);
        // After this, /new.png can be served from the cache.
        assertEquals(12, awaitBitmap(other).getWidth());

        // The old image is posted to the main thread; the view is rebound to the cached new one
        // before that message runs, so this wait must not run the main looper as waitFor does.
        ImageView view = new ImageView(ctx);
        loader.bindBitmapToView(view, server.url("/old.png"), null, null);
        // The loop ends once the main looper has a pending message, the old image, or after about
        // five seconds.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        loader.bindBitmapToView(view, server.url("/new.png"), null, null);
        // Running the looper now delivers the old image after the rebind, and the assertion shows
        // it did not replace the new one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
