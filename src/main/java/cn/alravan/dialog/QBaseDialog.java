/*
 * After each setContentView call, finds every ViewRef-annotated field declared on the dialog's
 * runtime class and stores into it the view with the annotation's id. When the annotation names an
 * onClick method, it records the id with that method name and installs one shared listener. On
 * click, the listener looks up that method with a single View parameter on the same class and
 * invokes it on this dialog.
 */
package cn.alravan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.alravan.anno.ViewRef;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class QBaseDialog extends Dialog {

	public QBaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public QBaseDialog(Context context, int theme) {
		super(context, theme);
	}

	public QBaseDialog(Context context) {
		super(context);
	}
	
	
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initView();
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initView();
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initView();
	}

	/**
	 * 初始化对话框视图
	 */
	private void initView(){
		// 初始化对话框view
				clz = this.getClass();
				// Only fields declared on the runtime class itself are scanned, not those
				// inherited from a parent dialog class.
				Field[] fields = clz.getDeclaredFields();
				if(fields!=null){
					for(Field field:fields){
						field.setAccessible(true);
						ViewRef annotation = field.getAnnotation(ViewRef.class);
						if(annotation!=null){
							int viewId = annotation.id();
							try{
								View view = this.findViewById(viewId);
								// If no view has that id, the field is set to null and the
								// listener call below throws, which the catch prints.
								field.set(this, view);
								String setOnClickMethodName = annotation.onClick();
								// 如果不为空，注册事件
								if(!TextUtils.isEmpty(setOnClickMethodName)){
									mMethodForId.put(viewId,setOnClickMethodName);
									view.setOnClickListener(mOnClick);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							
						}
					}
				}
	}
	
	
	/**
	 * Set by initView and read by mOnClick to find the handler method.
	 */
	private Class<? extends QBaseDialog> clz;
	/**
	 * 组件id与方法名的映射
	 */
	private HashMap<Integer, String>mMethodForId = new HashMap<Integer, String>();
	
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			String methodName = mMethodForId.get(id);
			try {
				Method method = clz.getDeclaredMethod(methodName, View.class);
				method.invoke(QBaseDialog.this, v);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
