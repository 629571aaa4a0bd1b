package cn.alravan.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 负责数据库与实体相互转换
 * 
 * @param <T>   实体类型
 */
 public abstract class DBEntityBuilder<T> {
	
	/**
	 * 从数据库中提取实体
	 * @param cursor
	 * @return
	 */
	public abstract T build(Cursor cursor);

	/**
	 * 从实体中获取contentVlaues用于插入数据库
	 * @param entity 实体对象
	 * @return
	 */
	public abstract ContentValues deconstruct(T entity);
}
