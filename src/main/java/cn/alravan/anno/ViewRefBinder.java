/*
 * Binds @ViewRef fields on a holder by reflection. init walks the holder's fields, looks up each
 * annotated id through the holder's getViewById and writes the found view into the field. For
 * every non-blank onClick it records id→method name and registers itself as the view's click
 * listener. onClick later maps the clicked view's id back to that name and invokes the method on
 * the holder.
 */
package cn.alravan.anno;

import android.view.View;
import android.view.View.OnClickListener;

import cn.alravan.interfaces.IFindViewById;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * ViewRef注解的解析类，根据每个UI组件对象的ViewRef注解，
 * 对其id和onClick等属性进行对应的处理操作。主要包括：<br/>
 * 1) 根据元素ID获取指定的对象引用，并存储在该字段中；<br/>
 * 2) 根据onClick中指定的事件属性，赋予指定的事件处理事件。
 *
 * @see ViewRef
 *      <Class>ViewRefBinder</Class>
 */

public class ViewRefBinder implements OnClickListener {

    private IFindViewById mObject;
    private HashMap<Integer, String> mClickMethodForIds = new HashMap<Integer, String>();
    private Class<?> clz;

    public ViewRefBinder(IFindViewById obj) {
        this.mObject = obj;
        clz = mObject.getClass();
    }

    public void init() {
        // getDeclaredFields returns only the runtime class's own fields, not inherited ones, so
        // annotated fields must sit on the concrete subclass.
        Field[] fields = clz.getDeclaredFields();
        if (fields != null) {
            for (Field f : fields) {
                // 是否添加了ViewRef注解
                if (f.isAnnotationPresent(ViewRef.class)) {
                    // Lets private annotated fields be written.
                    f.setAccessible(true);
                    try {
                        ViewRef ref = f.getAnnotation(ViewRef.class);
                        int id = ref.id();
                        View view = mObject.getViewById(id);// 设置对象组件
                        f.set(mObject, view);
                        String onClick = ref.onClick();
                        // 设置组件的事件处理函数
                        if (onClick != null && !(""
                                .equals(onClick.trim()))) {
                            // Keyed by view id, so two fields with the same id share the last
                            // recorded method name.
                            mClickMethodForIds.put(id, onClick);
                            view.setOnClickListener(this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String method = mClickMethodForIds.get(id);// 获取事件处理函数
        if (method != null) {
            System.out.println("name=" + method);
            try {
                // The method is found by name with exactly one View parameter, declared on the
                // runtime class. A missing or failing method only prints a stack trace.
                Method m = clz.getDeclaredMethod(method, View.class);
                m.setAccessible(true);
                m.invoke(mObject, v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
