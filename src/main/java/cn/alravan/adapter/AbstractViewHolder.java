/*
 * Base for list row holders. setView stores the row and then runs ViewRefBinder on this holder.
 * The binder fills @ViewRef fields through getViewById, so the view must be assigned before
 * binding starts.
 */
package cn.alravan.adapter;

import android.view.View;

import cn.alravan.anno.ViewRefBinder;
import cn.alravan.interfaces.IFindViewById;

/**
 * ListView的ViewHolder的父类，用于缓存View的组件引用，提高性能
 *
 * $<Class>AbstractViewHolder$</Class>
 */
public abstract class AbstractViewHolder implements IFindViewById
{

    protected View view;

    public void setView(View view)
    {
        this.view = view;
        new ViewRefBinder(this).init();
    }

    public View getViewById(int id)
    {
        if (view != null)
        {
            return view.findViewById(id);
        }
        return null;
    }

}
