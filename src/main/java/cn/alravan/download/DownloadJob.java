/*
 * Downloads one URL to one file on a pool thread, resuming from whatever the file already holds.
 * run calls download, which checks for a pause, moves the record to downloading, creates the file
 * and its directories, then asks for the bytes after the file's current length and appends each 8
 * KiB block, counting progress as it goes. Each state change goes through setState, which hands
 * the previous state to the listener, and each written block reports progress. The pause flag is
 * set from another thread and read before the start and before each write. It surfaces as a
 * PAUSE_OR_CANCEL exception that run turns into the paused state; other failures become the failed
 * state, and their type is kept for getExceptionMessage.
 */
package cn.alravan.download;

import android.content.Context;

import cn.alravan.http.NetworkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * @ClassName: DownloadJob
 * @Description: 一个下载任务，在后台线程中将记录中的 URL 下载到记录中的文件，支持暂停与断点续传
 */
public class DownloadJob implements Runnable {

	/**
	 * These values are stored in record.state and saved with the record, so changing them changes
	 * the meaning of rows that are already saved.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_COMPLETED = 3;
	public static final int STATE_FAILED = 4;

	private Context ctx;
	private DownloadRecord record;
	private DownloadJobListener listener;

	/**
	 * 用户请求暂停，下载线程在写入下一块数据之前检查
	 */
	private volatile boolean pauseRequested;

	/**
	 * 最近一次失败的类型
	 */
	private volatile ExceptionType exceptionType;

	public DownloadJob(Context ctx, DownloadRecord record, DownloadJobListener listener) {
		this.ctx = ctx;
		this.record = record;
		this.listener = listener;
	}

	public DownloadRecord getRecord() {
		return record;
	}

	/**
	 * 最近一次失败的提示文字，没有失败时为 null
	 */
	public String getExceptionMessage() {
		return exceptionType == null ? null : exceptionType.toString();
	}

	/**
	 * 请求暂停，正在下载或等待中的任务结束于暂停状态
	 */
	void pause() {
		pauseRequested = true;
	}

	/**
	 * 准备重新开始：等待中的任务撤销暂停请求；暂停或失败的任务回到等待状态。
	 * 
	 * @return 需要重新提交到线程池时为 true
	 */
	synchronized boolean restart() {
		// A waiting job is still in the pool's queue, so only its pause request is withdrawn and
		// false is returned; it runs when its turn comes.
		if (record.state == STATE_WAITING) {
			pauseRequested = false;
		}
		// Downloading and completed jobs are left as they are, and a downloading job keeps any
		// pause request already made.
		if (record.state != STATE_PAUSED && record.state != STATE_FAILED) {
			return false;
		}
		pauseRequested = false;
		// The change to waiting is saved and announced through the listener before the caller
		// resubmits the job.
		setState(STATE_WAITING);
		return true;
	}

	private void setState(int state) {
		int fromState = record.state;
		record.state = state;
		// The listener is called on whichever thread changed the state: the pool thread from run
		// and download, or the caller's thread from restart.
		listener.onDownloadStateChanged(this, fromState);
	}

	private void checkPaused() throws DownloadProtocolException {
		if (pauseRequested) {
			throw new DownloadProtocolException(ExceptionType.PAUSE_OR_CANCEL, "paused: " + record.url);
		}
	}

	@Override
	public void run() {
		try {
			download();
			// download returns normally only when the body has been read to its end.
			setState(STATE_COMPLETED);
		} catch (DownloadProtocolException e) {
			e.printStackTrace();
			// The type is stored before setState so that observers told of the paused or failed
			// state can read its message.
			exceptionType = e.getExceptionType();
			setState(exceptionType == ExceptionType.PAUSE_OR_CANCEL ? STATE_PAUSED : STATE_FAILED);
		}
	}

	private void download() throws DownloadProtocolException {
		// Locking the job here and in restart makes the pause check and the switch to downloading
		// a single step for restart. A job paused while still queued throws before any state
		// change, and run then leaves it paused without sending a request.
		synchronized (this) {
			checkPaused();
			setState(STATE_DOWNLOADING);
		}
		File file = new File(record.path);
		File dir = file.getAbsoluteFile().getParentFile();
		try {
			// isDirectory is checked first because mkdirs returns false for a directory that
			// already exists.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("mkdirs failed: " + dir);
			}
			// createNewFile leaves an existing file untouched, so its length below becomes the
			// resume offset.
			file.createNewFile();
		} catch (IOException e) {
			throw new DownloadProtocolException(ExceptionType.CREATE_FILE_FAILED, e.getMessage(), e);
		}

		HttpClient client = null;
		HttpGet get = null;
		OutputStream out = null;
		try {
			// For example, 100000 bytes already on disk give the header "bytes=100000-".
			long done = file.length();
			client = NetworkHelper.getHttpClient(ctx);
			get = new HttpGet(record.url);
			// 文件已有部分内容时只请求剩余的部分
			if (done > 0) {
				get.addHeader("Range", "bytes=" + done + "-");
			}
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			// A 200 means the server ignored the Range header and is sending the whole file. done
			// is reset so that the stream below is opened without append, which truncates the old
			// part.
			if (status == HttpStatus.SC_OK) {
				// 服务器返回了整个文件，重新开始
				done = 0;
			} else if (status != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new DownloadProtocolException(ExceptionType.NETWORK_EXCEPTION, "HTTP " + status
						+ ": " + record.url);
			}
			HttpEntity entity = response.getEntity();
			long length = entity.getContentLength();
			// getContentLength is negative when the response declares no length, for example a
			// chunked body.
			if (length < 0) {
				throw new DownloadProtocolException(ExceptionType.FILE_LENGTH_ERROR, "no length: "
						+ record.url);
			}
			// Only the remaining length is checked, because the bytes already on disk are kept.
			if (file.getUsableSpace() < length) {
				throw new DownloadProtocolException(ExceptionType.SDCARD_NO_ENOUGHT_SPACE, "need "
						+ length + " bytes: " + file);
			}
			// With 100000 bytes on disk and a 206 of 100000 bytes, totalSize becomes 200000 and
			// downloadedSize starts at 100000.
			record.totalSize = done + length;
			record.downloadedSize = done;

			out = new FileOutputStream(file, done > 0);
			InputStream in = entity.getContent();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				// The check comes after a read but before its write, so a paused job drops that
				// block and the file length stays equal to downloadedSize, which the next resume
				// relies on.
				checkPaused();
				out.write(buf, 0, len);
				record.downloadedSize += len;
				// There is one progress callback per block read, so at most one for every 8192
				// bytes.
				listener.onDownloading(this);
			}
		} catch (ConnectionClosedException e) {
			// 连接在收到声明的长度之前关闭
			throw new DownloadProtocolException(ExceptionType.FILE_LENGTH_ERROR, "got "
					+ record.downloadedSize + " of " + record.totalSize + " bytes: " + record.url, e);
		} catch (IOException e) {
			// ConnectionClosedException extends IOException, so its catch must stay above this one
			// or a short body would be reported as a network error.
			throw new DownloadProtocolException(ExceptionType.NETWORK_EXCEPTION, e.getMessage(), e);
		} finally {
			// This runs on pause and failure as well. abort drops the connection without reading
			// the rest of the body, then the client made for this call is shut down.
			if (get != null) {
				get.abort();
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
