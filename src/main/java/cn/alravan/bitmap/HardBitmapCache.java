/*
 * Size-bounded LRU bitmap cache. keys keeps usage order with the most recent last, and cache maps
 * each key to its bitmap. Both structures are guarded by the cache monitor. Every add is followed
 * by checkSize, which evicts least-recently-used bitmaps until the total pixel size is at most
 * mTopSize. Evicted bitmaps are not recycled, since a view may still show them.
 */
package cn.alravan.bitmap;

import android.graphics.Bitmap;

import cn.alravan.interfaces.IBitmapCache;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 默认的位图缓存器，缓存的图片总大小不超过3M
 * $<Class>HardBitmapCache$</Class>
 */
public class HardBitmapCache implements IBitmapCache {

    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes.
     */
    private long mTopSize = 3 * 1024 * 1024;
    private LinkedList<String> keys = new LinkedList<String>();
    private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();


    @Override
    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        synchronized (cache) {
            Bitmap bm = cache.get(key);
            // A recycled bitmap counts as a miss but its entry is left in place. Such entries add
            // 0 bytes to the total.
            if (bm == null || bm.isRecycled()) {
                return null;
            } else {
                // 最近使用
                keys.remove(key);
                keys.addLast(key);
                return bm;
            }
        }
    }


    private void checkSize() {
        synchronized (cache) {
            while (true) {
                long sum = 0;
                for (Bitmap b : cache.values()) {
                    sum += getSizeByBytes(b);
                }
                System.out.println("当前图片大小  " + sum + "，  图片设置上限大小  "
                        + mTopSize);
                // The sum is recomputed after each eviction. The head of keys is the least
                // recently used entry, and it is removed. A single bitmap larger than the limit is
                // therefore evicted right after being added.
                if (sum > mTopSize) {
                    // 先清理较为久远的位图
                    String first = keys.getFirst();
                    cache.remove(first);
                    keys.removeFirst();
                    System.out.println("清理图片  " + first);
                } else {
                    break;
                }
            }
        }
    }


    @Override
    public void add(String key, Bitmap bm) {
        if (key == null || bm == null) {
            return;
        }
        synchronized (cache) {
            cache.put(key, bm);
            // 最近使用
            keys.remove(key);
            keys.addLast(key);
        }
        System.out.println("图片个数  " + keys.size());
        // Called after the lock is released. checkSize takes the lock again, so eviction may
        // interleave with other adds.
        checkSize();
    }

    private int getSizeByBytes(Bitmap bm) {
        if (bm == null || bm.isRecycled()) {
            return 0;
        }
        // Bytes per row times rows. Example: 400 row bytes × 100 rows = 40,000 bytes.
        return bm.getRowBytes() * bm.getHeight();
    }

}
