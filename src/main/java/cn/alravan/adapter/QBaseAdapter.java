/*
 * Base adapter for list views. The caller supplies mData, getCount and getItem read it, and
 * createView inflates a row, tags it with its holder and lets the holder bind its annotated
 * fields.
 */
package cn.alravan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 本类是一个BaseAdpater的扩展类，用于对ListView提供适配器服务。
 * <p/>
 * 用于提供：
 * 1. 设置ListView的数据源；
 * 2. 根据一个ViewHolder实例创建对应的界面。
 *
 * $<Class>QBaseAdapter$</Class>
 */
public abstract class QBaseAdapter<T> extends BaseAdapter
{
    /**
     * 用于存储该Adapter使用的数据源。由调用者来设置该对象的实际存储对象。
     */
    protected List<T> mData;

    /**
     * 获取数据源的个数
     */
    public int getCount()
    {
        // A null source counts as an empty list, so the list asks for no rows before data is set.
        if (mData == null)
        {
            return 0;
        } else
        {
            return mData.size();
        }
    }

    /**
     * 设置默认的数据源
     */
    public void addDataFirst()
    {
        // Creates an empty list only when none exists, so an existing source is never replaced.
        if (mData == null)
            mData = new ArrayList<T>();
    }

    /**
     * 获取指定位置的数据源对象
     */
    public Object getItem(int position)
    {
        return mData.get(position);
    }

    /**
     * 获取指定位置的数据源对象的ID标识
     */
    public long getItemId(int position)
    {
        // The id is simply the position, so ids change when items shift.
        return position;
    }

    /**
     * 创建指定的界面，将ViewHolder设置为其Tag，并执行ViewHolder的setView函数，从而使得ViewHolder
     * 可以对其界面中需要关联引用的实例对象映射到该对象的域中。
     */
    protected View createView(Context ctx, int layoutRes, AbstractViewHolder h)
    {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutRes, null);
        // The holder is stored as the tag before binding, so it can be fetched back with getTag
        // when the row is reused.
        view.setTag(h);
        h.setView(view);

        return view;
    }


}
