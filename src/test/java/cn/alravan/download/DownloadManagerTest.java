/*
 * Drives DownloadManager end to end against the local test server and its real database. It checks
 * that two files download fully with matching rows and observer events and that deleting removes
 * the file, row and task. It also checks that a 404 ends failed with the network text, and that a
 * download paused halfway is listed paused by a reloaded manager, keeps its half, and resumes with
 * a Range request to an identical file. The observer records each event as a string, and rows
 * reads the database file directly.
 */
package cn.alravan.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.alravan.TestHttpServer.waitFor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import cn.alravan.TestHttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public TestHttpServer server = new TestHttpServer();
	/**
	 * A field initialiser is enough, because Robolectric sets up the application before each test
	 * instance is made.
	 */
	private Context ctx = RuntimeEnvironment.getApplication();
	/** What the observer was told, as "added a.bin", "state a.bin 3", "progress a.bin", "deleted a.bin". */
	private List<String> told = new CopyOnWriteArrayList<String>();
	/**
	 * Events arrive on the main looper, so they are recorded only while waitFor or idle runs it.
	 */
	private DownloadObserver observer = new DownloadObserver() {
		public void onNewTaskAdded(DownloadJob task) {
			told.add("added " + name(task));
		}

		public void onTaskStateChanged(DownloadJob task) {
			told.add("state " + name(task) + " " + task.getRecord().getState());
		}

		public void onTaskDeleted(DownloadJob job) {
			told.add("deleted " + name(job));
		}

		public void onTaskProgressChanged(DownloadJob task) {
			told.add("progress " + name(task));
		}
	};

	private static String name(DownloadJob job) {
		return new File(job.getRecord().getPath()).getName();
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Seeding with the size makes each body repeatable and different from bodies of other
		// sizes.
		new Random(n).nextBytes(b);
		return b;
	}
	private static boolean inState(DownloadJob job, int state) {
		return job.getRecord().getState() == state;
	}

	private int rows(String where) {
		// A separate read-only connection shows what the manager has actually written to the file.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("download.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.query(DownloadTable.TABLE_NAME, null, where, null, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void downloadsTwoFilesSavesTheirRowsTellsObserversAndDeletes() throws Exception {
		byte[] a = bytes(100000), b = bytes(3000);
		server.files.put("/a", a);
		server.files.put("/b", b);
		DownloadManager manager = new DownloadManager(ctx);
		manager.addObserver(observer);
		// The dir folder does not exist yet, so jobA also checks that missing directories are
		// created.
		File fileA = new File(tmp.getRoot(), "dir/a.bin"), fileB = new File(tmp.getRoot(), "b.bin");
		DownloadJob jobA = manager.addTask(server.url("/a"), fileA);
		DownloadJob jobB = manager.addTask(server.url("/b"), fileB);
		// Requiring totalSize = downloadedSize in the row shows the completed state was saved with
		// the final sizes.
		String completed = "state = " + DownloadJob.STATE_COMPLETED + " and totalSize = downloadedSize";
		waitFor(() -> rows(completed) == 2);
		// The rows are written before the messages run, so the observer events need a wait of
		// their own.
		waitFor(() -> told.contains("state a.bin " + DownloadJob.STATE_COMPLETED)
				&& told.contains("state b.bin " + DownloadJob.STATE_COMPLETED));

		assertArrayEquals(a, Files.readAllBytes(fileA.toPath()));
		assertArrayEquals(b, Files.readAllBytes(fileB.toPath()));
		assertEquals(a.length, jobA.getRecord().getTotalSize());
		assertEquals(a.length, jobA.getRecord().getDownloadedSize());
		assertNull(jobA.getExceptionMessage());
		// addTask posts its added message before the job is queued, so a.bin's is the first event.
		assertEquals("added a.bin", told.get(0));
		assertTrue(told.containsAll(Arrays.asList("added b.bin", "progress a.bin", "progress b.bin")));

		manager.deleteTask(jobA);
		// Running the looper delivers the deleted message, which deleteTask only posts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fileA.exists());
		// Only b.bin's row remains.
		assertEquals(1, rows(null));
		assertEquals(1, manager.getTasks().size());
		assertEquals("deleted a.bin", told.get(told.size() - 1));
	}

	@Test
	public void a404FailsWithTheNetworkText() throws Exception {
		// The server has no /none, so it answers 404 and the job fails without writing anything.
		DownloadJob job = new DownloadManager(ctx).addTask(server.url("/none"), new File(tmp.getRoot(), "none"));
		waitFor(() -> inState(job, DownloadJob.STATE_FAILED));
		assertEquals(ExceptionType.NETWORK_EXCEPTION.toString(), job.getExceptionMessage());
	}

	@Test
	public void pausedMidwayResumesWithRangeAndAReloadListsItPaused() throws Exception {
		byte[] body = bytes(200000);
		server.files.put("/big", body);
		// With the gate set, the server sends the first 100000 bytes and then waits.
		server.gate = new CountDownLatch(1);
		DownloadManager manager = new DownloadManager(ctx);
		File file = new File(tmp.getRoot(), "big.bin");
		DownloadJob job = manager.addTask(server.url("/big"), file);
		// Once 100000 bytes are counted, the job is blocked reading the second half.
		waitFor(() -> job.getRecord().getDownloadedSize() == body.length / 2);

		// A new manager on the same database lists the task that was running, as paused.
		List<DownloadJob> reloaded = new DownloadManager(ctx).getTasks();
		assertEquals(1, reloaded.size());
		assertEquals(server.url("/big"), reloaded.get(0).getRecord().getUrl());
		assertEquals(DownloadJob.STATE_PAUSED, reloaded.get(0).getRecord().getState());

		// After the pause the released block is read but not written, and the paused state saves
		// downloadedSize = 100000.
		manager.pauseTask(job);
		server.gate.countDown();
		waitFor(() -> rows("state = " + DownloadJob.STATE_PAUSED + " and downloadedSize = " + body.length / 2) == 1);
		assertEquals(body.length / 2, file.length());
		assertEquals(ExceptionType.PAUSE_OR_CANCEL.toString(), job.getExceptionMessage());

		// Without a gate the resumed request receives the remaining 100000 bytes in one piece.
		server.gate = null;
		manager.startTask(job);
		waitFor(() -> inState(job, DownloadJob.STATE_COMPLETED));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		// The request log shows the resume asked for bytes from 100000 onward.
		assertTrue(server.requests.contains("/big bytes=" + body.length / 2 + "-"));
	}
}
