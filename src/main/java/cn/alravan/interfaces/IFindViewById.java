package cn.alravan.interfaces;

import android.view.View;

/**
 * @ClassName: IFindViewById
 * @Description:通过view id 获取 view 自动构建子view
 */
public interface IFindViewById {
	
	/**
	 * Looks up a child view by its resource id.
	 */
	View getViewById(int id);
}
