package cn.alravan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * A JDK HTTP server on 127.0.0.1 for the tests: serves the byte arrays put in files by path,
 * honours "Range: bytes=N-" with 206, answers 404 for any other path. While gate is set, a whole
 * body is sent in two halves with a wait for the gate between them; for a path in cut the second
 * half is never sent and the connection drops. Used as a JUnit rule: it starts before each test and
 * stops after it.
 */
public class TestHttpServer extends ExternalResource {

    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final Set<String> cut = ConcurrentHashMap.newKeySet();
    public volatile CountDownLatch gate;
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Waits, running the main looper, until the condition holds (the work runs on its own thread),
     * or fails.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(path + (range == null ? "" : " " + range));
        byte[] body = files.get(path);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        try (OutputStream os = ex.getResponseBody()) {
            CountDownLatch g = gate;
            if (g != null && from == 0) {
                os.write(body, 0, body.length / 2);
                os.flush();
                g.await();
                if (cut.contains(path)) {
                    return;
                }
                from = body.length / 2;
            }
            os.write(body, from, body.length - from);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
