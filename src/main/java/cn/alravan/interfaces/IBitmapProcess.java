package cn.alravan.interfaces;

import android.graphics.Bitmap;

/**
 * @ClassName: IBitmapProcess
 * @Description: 图片加载的过程当中，有需要对图片进行一些处理。最常见的就是图片缓存，
 *               图片本身的处理可以通过实现该接口来做到
 */
public interface IBitmapProcess {

	/**
	 * Returns the bitmap to use after processing.
	 */
	Bitmap process(Bitmap bitmap);
}
