/*
 * Loads images into ImageViews asynchronously. bindBitmapToView first tries the shared bitmap
 * cache. On a miss it reuses or creates one AsyncBitmapTask per URL, marks the view with a
 * transparent DownloadDrawable that points at that task, and hands the task to a two-thread pool.
 * The task reads a local file if present, else downloads over HTTP while writing that file. It
 * downsamples to the view width, applies the optional IBitmapProcess and caches the result. It
 * posts itself to the handler only if the view still shows its DownloadDrawable, and the handler
 * sets the bitmap, on the thread that owns the handler, in each view bound to the task that still
 * shows its DownloadDrawable.
 */
package cn.alravan.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cn.alravan.http.NetworkHelper;
import cn.alravan.interfaces.IBitmapCache;
import cn.alravan.interfaces.IBitmapProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 将网络的资源（图片）异步下载下来，并根据具体需要将图片加载到指定的位置
 *
 * $<Class>BitmapLoader$</Class>
 */
public class BitmapLoader {

    /**
     * One shared instance, so every caller shares the cache, the task map and the pool.
     */
    private static BitmapLoader instance = null;

    /**
     * 控制并发任务的数目
     */
    private int MAX_CONCURRENT = 2;

    /**
     * handler的作用是在主线程中修改UI界面的位图
     */
    private Handler handler = new Handler() {
        // msg.obj is the task itself. The bitmap is read through its weak reference and may
        // already be collected, in which case nothing is shown. A view rebound since the message
        // was posted no longer shows the task's drawable and keeps its new image.
        public void handleMessage(Message msg) {
            AsyncBitmapTask task = (AsyncBitmapTask) msg.obj;
            Bitmap bm = task.getBitmap();
            if (bm != null) {
                for (ImageView iv : task.views) {
                    Drawable d = iv.getDrawable();
                    if (d instanceof DownloadDrawable
                            && task.equals(((DownloadDrawable) d).getDownloadTask())) {
                        iv.setImageBitmap(bm);
                        System.out.println(iv + "|显示图片-----------" + bm);
                    }
                }
            }
        }
    };

    /**
     * 存储位图异步下载对象，以防止重复提交
     */
    private ConcurrentHashMap<String, AsyncBitmapTask> mTaskMap = new ConcurrentHashMap<String, BitmapLoader.AsyncBitmapTask>();

    /**
     * 线程池
     */
    private ExecutorService mThreadPool = Executors
            .newFixedThreadPool(MAX_CONCURRENT);

    /**
     * 位图缓存对象
     */
    private IBitmapCache mBitmapCache = new HardBitmapCache();

    /**
     * Field initializers run here in declaration order, so MAX_CONCURRENT is already 2 when the
     * pool is built. The no-argument Handler binds to the Looper of the thread that first calls
     * getInstance, so that first call must happen on the UI thread.
     */
    private BitmapLoader() {

    }

    /**
     * 获取该类的实例，这里会加同步处理，防止产生多个实例
     */
    public static synchronized BitmapLoader getInstance() {
        // The synchronized method keeps concurrent first calls from building two instances.
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    /**
     * file is an optional disk copy used both as a source and as a download target. bmHandler is
     * attached only when a new task is created, so an already running task keeps its original
     * processor.
     */
    public void bindBitmapToView(ImageView iv, String url, File file,
                                 IBitmapProcess bmHandler) {
        // A null URL or view is ignored and the view keeps whatever it shows.
        if (url == null || iv == null)
            return;
        // 从缓存中获取
        Bitmap bm = mBitmapCache.get(url);
        System.out.println(iv + "|缓存中的Bitmap=" + bm);
        if (bm != null) {
            iv.setImageBitmap(bm);
        } else {
            // 是否已经存在下载任务
            AsyncBitmapTask task = mTaskMap.get(url);
            if (task == null) {
                task = new AsyncBitmapTask(iv, url, file);
                mTaskMap.put(url, task);
                if (bmHandler != null) {
                    task.setBitmapHandler(bmHandler);
                }
            } else {
                task.setImageView(iv);
            }
            // 用下载位图的Drawable覆盖原有的位图Drawable，但注意要设置颜色
            Drawable d = new DownloadDrawable(task);
            iv.setImageDrawable(d);

            // 本图片还没有下载或者已经全部下载完了
            if (!task.started || task.finished) {
                // Marked on submission, so a bind while the task still waits in the pool queue or
                // runs does not submit it a second time.
                task.started = true;
                task.finished = false;
                mThreadPool.execute(task);
            }
        }

    }

    /**
     * One download job per URL. bindBitmapToView may swap iv while the job runs, adding each view to
     * views, and it reads started and finished to decide whether to submit the job.
     */
    class AsyncBitmapTask implements Runnable {

        ImageView iv;
        String url;
        File file;
        HashSet<ImageView> views = new HashSet<ImageView>();
        WeakReference<Bitmap> bitmapRef;
        volatile boolean started;
        volatile boolean finished;
        IBitmapProcess bmHandler;

        AsyncBitmapTask(ImageView iv, String url, File file) {
            this.iv = iv;
            views.add(iv);
            this.url = url;
            this.file = file;
        }

        public void setBitmapHandler(IBitmapProcess h) {
            this.bmHandler = h;
        }

        public void setImageView(ImageView iv) {
            this.iv = iv;
            views.add(iv);
        }

        @Override
        public void run() {
            Bitmap bm = null;
            System.out.println("启动下载图片=" + url);
            if (file != null && file.exists()) {
                // 文件中获取位图
                bm = decodeFile();
            }

            // Falls back to the network when there is no file or the file cannot be decoded.
            // deleteOnExit only schedules removal at VM exit, and downloadBitmap overwrites the
            // file right away.
            if (bm == null) {
                if (file != null) {
                    file.deleteOnExit();
                }
                // 打开网络连接并下载图片数据，转换成位图对象
                bm = downloadBitmap();
            }

            System.out.println("图片=" + url + "| " + bm);
            if (bm != null) {
                // 图片处理
                if (bmHandler != null) {
                    // The processor may return null, in which case nothing is cached or shown.
                    bm = bmHandler.process(bm);
                }
                if (bm != null) {
                    // 任务中只保留位图的弱引用
                    bitmapRef = new WeakReference<Bitmap>(bm);
                    mBitmapCache.add(url, bm);

                    // 如果当前的ImageView还关联当前的下载任务那么向手柄中添加消息
                    Drawable d = iv.getDrawable();
                    if (d instanceof DownloadDrawable) {
                        DownloadDrawable dd = (DownloadDrawable) d;
                        // Identity check: the result is shown only if the view's drawable still
                        // belongs to this task. Otherwise the view was rebound and the bitmap
                        // stays only in the cache.
                        if (this.equals(dd.getDownloadTask())) {
                            Message m = handler.obtainMessage();
                            m.obj = this;
                            m.sendToTarget();
                        } else {
                            System.out.println("该imageview已经脱绑定");
                        }
                    }
                }

            }
            // Runs whether or not a bitmap was produced, so a later bind for a failed URL creates
            // a new task and retries.
            finished = true;
            // 移除任务
            mTaskMap.remove(url);
        }

        /**
         * 将文件解码成位图对象，如果需要则生成精度因子对位图进行采样处理
         */
        private Bitmap decodeFile() {
            System.out.println("解码文件=" + file);
            Options opt = new Options();
            // Width is 0 before layout, in which case the image is decoded at full size with no
            // downsampling.
            if (iv.getWidth() > 0) {
                opt.inSampleSize = calcSampleSize(file, iv.getWidth());
            }
            createNativeAllocOptions(opt);// 采用内部存储器模式
            return BitmapFactory.decodeFile(file.getPath(), opt);
        }

        /**
         * 将数组解码成位图对象，如果需要则生成精度因子对位图进行采样处理
         *
         * @param data
         * @return
         */
        private Bitmap decodeByte(byte[] data) {
            System.out.println("解码数组长度="
                    + ((data == null) ? "null" : data.length));
            Options opt = new Options();
            if (iv.getWidth() > 0) {
                opt.inSampleSize = calcSampleSize(data, iv.getWidth());
            }
            createNativeAllocOptions(opt);// 采用内部存储器模式
            return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        }

        /**
         * 下载来自url对应的图片资源，并进行精度采样处理
         *
         * @return 位图对象，下载成功，位图对象，下载失败，null
         */
        private Bitmap downloadBitmap() {
            System.out.println("开始下载-----");
            HttpClient client = null;
            InputStream is = null;
            ByteArrayOutputStream out = null;
            OutputStream fos = null;
            HttpGet get = null;
            try {
                client = NetworkHelper
                        .getHttpClient(iv.getContext());
                get = new HttpGet(url);
                HttpResponse response = client.execute(get);
                // Any status other than 200 falls through to return null.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    byte[] buf = new byte[4096];
                    is = response.getEntity().getContent();
                    out = new ByteArrayOutputStream();
                    if (file != null) {
                        fos = new FileOutputStream(file);
                    }
                    int len = -1;
                    // Each chunk goes to memory and to the file at once, so the next load of this
                    // URL can decode from the file.
                    while ((len = is.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        if (fos != null) {
                            fos.write(buf, 0, len);
                        }
                    }

                    byte[] data = out.toByteArray();

                    return decodeByte(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A partly written file would be decoded as the image on the next load.
                if (fos != null) {
                    file.delete();
                }
            } finally {
                // Cleanup runs on every path. The request is aborted, the client's connection
                // manager is shut down after each download, and stream close errors are only
                // printed.
                if (get != null) {
                    get.abort();
                }

                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * 获取当前的ImageView
         */
        public ImageView getImageView() {
            return iv;
        }

        /**
         * 获取Bitmap对象
         */
        public Bitmap getBitmap() {
            return bitmapRef.get();
        }

    }

    /**
     * 通过给定的byte数组计算出采样倍数精度
     */
    static int calcSampleSize(byte[] data, int maxWidth) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        // Integer division, so any width under twice maxWidth gives ratio 0 or 1 and a sample size
        // of 1.
        int ratio = options.outWidth / maxWidth;
        if (ratio >= 2) {
            int n = 1;
            while (true) {
                if (Math.pow(2, n) >= ratio) {
                    break;
                }
                n++;
            }

            while (true) {
                // 2^n is the smallest power of two that is at least ratio, so the loop stops
                // exactly at 2^n. Example: outWidth 1000, maxWidth 300 gives ratio 3, n becomes 2,
                // and the result is 4. Ratio 8 gives 8, and ratio 9 gives 16.
                if (sampleSize >= ratio && sampleSize >= Math.pow(2, n)) {
                    break;
                }
                sampleSize++;
            }
        }
        System.out.println("图片采样因子=" + sampleSize);

        return sampleSize;
    }

    /**
     * 通过给定的File计算出采样倍数精度
     */
    static int calcSampleSize(File file, int maxWidth) {
        // Same computation as the byte-array version, applied to the file header.
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        int sampleSize = 1;
        int ratio = options.outWidth / maxWidth;
        if (ratio >= 2) {
            int n = 1;
            while (true) {
                if (Math.pow(2, n) >= ratio) {
                    break;
                }
                n++;
            }

            while (true) {
                if (sampleSize >= ratio && sampleSize >= Math.pow(2, n)) {
                    break;
                }
                sampleSize++;
            }
        }
        System.out.println("图片采样因子=" + sampleSize);

        return sampleSize;
    }

    /**
     * 通过反射机制，若Options中存在inNativeAlloc字段，则将其设置为true；
     * 不存在时不做任何处理。
     */
    static void createNativeAllocOptions(Options opts) {
        // Any failure, including a missing field, is swallowed, so decoding proceeds with the
        // options unchanged.
        try {
            Class<? extends Options> clz = opts.getClass();
            Field field = clz.getDeclaredField("inNativeAlloc");
            field.setAccessible(true);
            field.setBoolean(opts, true);
        } catch (Exception e) {
            // 字段不存在或无法访问时忽略
        }
    }

    /**
     * 下载位图的Drawable形式存储的地方
     *
     */
    static class DownloadDrawable extends ColorDrawable {
        /**
         * Weak reference, so the drawable does not keep a task alive. Once the task is collected
         * getDownloadTask returns null, and the identity check in run never matches.
         */
        private WeakReference<AsyncBitmapTask> bitmapDownloadTask;

        public DownloadDrawable(AsyncBitmapTask task) {
            super(Color.TRANSPARENT);
            bitmapDownloadTask = new WeakReference<BitmapLoader.AsyncBitmapTask>(
                    task);
        }

        public AsyncBitmapTask getDownloadTask() {
            return bitmapDownloadTask.get();
        }

    }

}
