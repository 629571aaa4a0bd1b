/*
 * Owns every download job: it saves each record as a row keyed by path, runs jobs on a fixed pool
 * of two threads, and relays job events to observers. Jobs call onDownloading and
 * onDownloadStateChanged on pool threads. A state change first writes the whole record to its row
 * there, then each event becomes a Handler message, so observers run on the looper of the thread
 * that built the manager, in the order the events were posted. Rows saved earlier are loaded in
 * _id order when the manager is built.
 */
package cn.alravan.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.alravan.db.DatabaseHelper;
import cn.alravan.db.DbUtil;
import cn.alravan.db.ITable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ClassName: DownloadManager
 * @Description: 管理所有的下载任务：保存下载记录，在线程池中执行任务，并在创建本对象的线程上通知观察者。
 *               须在 UI 线程上创建。
 */
public class DownloadManager implements DownloadJobListener {

	private static final String DB_NAME = "download.db";
	private static final int DB_VERSION = 1;
	/**
	 * Jobs beyond two stay queued in the pool and remain in the waiting state until a thread frees
	 * up.
	 */
	private static final int MAX_CONCURRENT = 2;

	private static final int MSG_ADDED = 0;
	private static final int MSG_STATE_CHANGED = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_DELETED = 3;

	private Context ctx;
	private DatabaseHelper mDbHelper;
	private ExecutorService mThreadPool = Executors.newFixedThreadPool(MAX_CONCURRENT);
	/**
	 * The copy-on-write lists let handleMessage and getTasks iterate over snapshots while other
	 * calls add or remove entries.
	 */
	private List<DownloadJob> mJobs = new CopyOnWriteArrayList<DownloadJob>();
	private List<DownloadObserver> mObservers = new CopyOnWriteArrayList<DownloadObserver>();

	/**
	 * 在创建本对象的线程上通知观察者
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// notifyObservers is the only sender shown for this private handler, so obj holds the
			// job that the event concerns.
			DownloadJob job = (DownloadJob) msg.obj;
			for (DownloadObserver o : mObservers) {
				// Any other what value is ignored.
				switch (msg.what) {
				case MSG_ADDED:
					o.onNewTaskAdded(job);
					break;
				case MSG_STATE_CHANGED:
					o.onTaskStateChanged(job);
					break;
				case MSG_PROGRESS:
					o.onTaskProgressChanged(job);
					break;
				case MSG_DELETED:
					o.onTaskDeleted(job);
					break;
				}
			}
		}
	};

	/**
	 * 打开下载数据库，并载入保存的任务；上次正在下载或等待的任务以暂停状态载入
	 */
	public DownloadManager(Context ctx) {
		this.ctx = ctx;
		ArrayList<ITable> tables = new ArrayList<ITable>();
		tables.add(new DownloadTable());
		mDbHelper = new DatabaseHelper(ctx, DB_NAME, null, DB_VERSION, tables);
		// Ordering by _id lists the tasks in the order they were added.
		Cursor c = mDbHelper.getReadableDatabase().query(DownloadTable.TABLE_NAME, null, null,
				null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				DownloadRecord record = DbUtil.buildEntityFromCursor(c, DownloadRecord.class);
				// A job that was queued or running when its manager went away has no thread now.
				// It is listed as paused and needs startTask to run again; its row keeps the old
				// state until the next state change.
				if (record.state == DownloadJob.STATE_WAITING
						|| record.state == DownloadJob.STATE_DOWNLOADING) {
					record.state = DownloadJob.STATE_PAUSED;
				}
				mJobs.add(new DownloadJob(ctx, record, this));
			}
		} finally {
			c.close();
		}
	}

	/**
	 * 添加一个下载任务并开始下载
	 */
	public DownloadJob addTask(String url, File file) {
		DownloadRecord record = new DownloadRecord();
		record.url = url;
		record.path = file.getPath();
		record.state = DownloadJob.STATE_WAITING;
		// The row exists before the job runs, so the update made at its first state change can
		// find it by path.
		mDbHelper.getWritableDatabase().insert(DownloadTable.TABLE_NAME, null,
				DbUtil.deconstructFromEntity(record));
		DownloadJob job = new DownloadJob(ctx, record, this);
		mJobs.add(job);
		// The added message is posted before the job is queued, so observers see it before any
		// state or progress message for that job.
		notifyObservers(MSG_ADDED, job);
		mThreadPool.execute(job);
		return job;
	}

	/**
	 * 重新开始一个暂停或失败的任务，从已下载的部分续传
	 */
	public void startTask(DownloadJob job) {
		// restart returns false for waiting, downloading and completed jobs, so no job is queued
		// twice.
		if (job.restart()) {
			mThreadPool.execute(job);
		}
	}

	public void pauseTask(DownloadJob job) {
		job.pause();
	}

	/**
	 * 删除任务，以及它的记录和文件
	 */
	public void deleteTask(DownloadJob job) {
		// The pause stops a running job at its next block. Its later state change updates no row,
		// because the row is deleted here, but observers are still told of it.
		job.pause();
		mJobs.remove(job);
		String path = job.getRecord().path;
		mDbHelper.getWritableDatabase().delete(DownloadTable.TABLE_NAME, "path = ?",
				new String[] { path });
		new File(path).delete();
		notifyObservers(MSG_DELETED, job);
	}

	public List<DownloadJob> getTasks() {
		// Callers get a copy, so changing the returned list does not touch mJobs.
		return new ArrayList<DownloadJob>(mJobs);
	}

	public void addObserver(DownloadObserver observer) {
		mObservers.add(observer);
	}

	public void removeObserver(DownloadObserver observer) {
		mObservers.remove(observer);
	}

	@Override
	public void onDownloading(DownloadJob task) {
		notifyObservers(MSG_PROGRESS, task);
	}

	@Override
	public void onDownloadStateChanged(DownloadJob task, int fromState) {
		// The whole record, sizes included, is written here; progress changes the sizes only in
		// memory, so the saved downloadedSize is the one at the last state change.
		ContentValues values = DbUtil.deconstructFromEntity(task.getRecord());
		mDbHelper.getWritableDatabase().update(DownloadTable.TABLE_NAME, values, "path = ?",
				new String[] { task.getRecord().path });
		notifyObservers(MSG_STATE_CHANGED, task);
	}

	private void notifyObservers(int what, DownloadJob job) {
		// The message carries what and the job, and it runs later on the handler's looper rather
		// than on the calling thread.
		handler.obtainMessage(what, job).sendToTarget();
	}
}
