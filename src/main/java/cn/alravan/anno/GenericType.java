/*
 * Runtime-retained field annotation holding one Class value, genericClass, read through reflection
 * to name a field's element type.
 */
package cn.alravan.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义字段的泛型类型
 * 
 * $<Class>GenericType$</Class>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GenericType {

	Class<?> genericClass();

}
