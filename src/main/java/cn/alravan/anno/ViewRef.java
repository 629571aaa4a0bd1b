package cn.alravan.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义字段的AndroidUI元素ID和事件属性
 * 
 * $<Class>ViewRef$</Class>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewRef {

	/**
	 * 定义字段的Android UI ID值
	 */
	int id();

	/**
	 * 定义试图的OnClick事件处理函数
	 */
	String onClick() default "";

}
