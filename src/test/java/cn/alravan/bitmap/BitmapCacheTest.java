/*
 * Checks the two bitmap caches by the bitmaps they return: the hard cache drops the least recently
 * used entry once its contents exceed three MiB, and the soft cache still returns an entry after
 * ten newer ones. Neither test lets an eviction recycle a bitmap.
 */
package cn.alravan.bitmap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    /** 512 x 512 ARGB_8888: one MiB of pixels. */
    private static Bitmap oneMiB() {
        // 512 × 512 pixels × 4 bytes = 1,048,576 bytes.
        return Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void hardCacheEvictsTheLeastRecentlyUsedPastThreeMiB() {
        HardBitmapCache cache = new HardBitmapCache();
        Bitmap a = oneMiB(), b = oneMiB(), c = oneMiB(), d = oneMiB();
        cache.add("a", a);
        cache.add("b", b);
        cache.add("c", c);
        // Reading a makes it the most recently used, so b becomes the oldest entry when d raises
        // the total to four MiB.
        assertSame(a, cache.get("a"));
        cache.add("d", d);

        // Evicted but not recycled: a view may still show it.
        assertFalse(b.isRecycled());
        assertNull(cache.get("b"));
        assertFalse(a.isRecycled());
        assertSame(a, cache.get("a"));
        assertSame(d, cache.get("d"));
        // A null key gives null rather than failing.
        assertNull(cache.get(null));
    }

    @Test
    public void softCacheAnswersForAnEntryPushedOutOfItsTenHardPlaces() {
        SoftBitmapCache cache = new SoftBitmapCache();
        Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        cache.add("0", first);
        // Ten newer entries push "0" out of the ten hard places, so the lookup below has to be
        // answered by the soft part.
        for (int i = 1; i <= 10; i++) {
            cache.add(String.valueOf(i), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        assertSame(first, cache.get("0"));
        assertFalse(first.isRecycled());
        assertNull(cache.get("none"));
    }
}
