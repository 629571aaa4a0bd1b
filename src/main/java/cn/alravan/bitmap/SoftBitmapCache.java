/*
 * Two-level bitmap cache. Up to CAPACITY bitmaps are held strongly in an access-ordered
 * LinkedHashMap. The entry pushed out as the eleventh arrives is re-registered as a SoftReference
 * queued on mQueue. A soft hit is moved back into the hard map, and cleared soft entries are
 * dropped on lookup. Each get and add first polls at most one reference from mQueue and recycles
 * its bitmap if it is still reachable.
 */
package cn.alravan.bitmap;

import android.graphics.Bitmap;

import cn.alravan.interfaces.IBitmapCache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 二级图片缓存策略，即存在“硬引用”缓存和“软引用”缓存
 * 
 * $<Class>SoftBitmapCache$</Class>
 */
public class SoftBitmapCache implements IBitmapCache {

	/**
	 * “硬引用”缓存中的最大容量，即最大缓存图片的个数 
	 */
	private static final int CAPACITY = 10;
	/**
	 * 软引用释放队列
	 */
	private ReferenceQueue<Bitmap> mQueue = new ReferenceQueue<Bitmap>();
	/**
	 * 软引用缓存容器
	 */
	private HashMap<String, SoftReference<Bitmap>> mSoftCache 
			= new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * “硬引用”缓冲容器，采用LRU策略。
	 */
	private HashMap<String, Bitmap> mHardCache = new LinkedHashMap<String, Bitmap>(
			CAPACITY / 2, 0.75f, true) {

		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// Evicts only once the map holds more than 10 entries, moving the eldest into the soft
			// map.
			if (size() > CAPACITY) {
				// 将移除的“硬引用”缓存放到软引用缓存中
				mSoftCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue(), mQueue));
				System.out.println("将图片放到二缓缓存=" + mHardCache.size() + "|" + mSoftCache.size());
				return true;
			}
			return false;
		}
	};

	@Override
	public synchronized Bitmap get(String key) {
		// Drains at most one queued reference per call, so the queue is emptied only gradually.
		recycelBitmap();
		// 从缓冲容器汇总获取指定Key的位图
		Bitmap bm = mHardCache.get(key);
		if (bm != null) {
			// 放到器缓存容器中
			removeBitmapFromHardCache(key);
			// Removing and re-adding puts the key at the newest end of the hard map.
			add(key, bm);
			return bm;
		}
		
		SoftReference<Bitmap> sr = mSoftCache.get(key);
		if(sr != null){
			bm = sr.get();
			if(bm != null){
				// 放到器缓存容器中
				mSoftCache.remove(key);
				add(key, bm);
				return bm;
			}else{
				// 不存在则删除
				mSoftCache.remove(key);
			}
		}
		return null;
	}

	@Override
	public synchronized void add(String key, Bitmap bm) {
		recycelBitmap();
		synchronized (mHardCache) {
			System.out.println("添加图片="+key+", 到一级缓存");
			mHardCache.put(key, bm);
		}
	}

	/**
	 * 将给定Key的位图从硬缓存中删除 
	 * @param key
	 */
	private void removeBitmapFromHardCache(String key){
		synchronized (mHardCache) {
			mHardCache.remove(key);
		}
	}

	/**
	 * 回收软引用的缓存对象
	 */
	private void recycelBitmap(){
		// Enqueued soft references are normally already cleared, so this usually only removes the
		// reference from the queue. The stale key stays in mSoftCache until get finds it empty.
		Reference<? extends Bitmap> poll = mQueue.poll();
		if(poll != null){
			Bitmap bm = poll.get();
			// 入队的软引用通常已被清空
			if(bm != null){
				bm.recycle();
			}
			System.out.println("释放图片----------");
		}
	}
	

}
