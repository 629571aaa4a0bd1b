/*
 * Defines a bitmap cache keyed by string, read with get and filled with add.
 */
package cn.alravan.interfaces;

import android.graphics.Bitmap;

/**
 * @ClassName: IBitmapCache
 * @Description: 缓存接口定义
 */
public interface IBitmapCache {
	Bitmap get(String key);
	
	void add(String key,Bitmap bitmap);
}
