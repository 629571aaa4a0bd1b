/*
 * Builds SQL and moves data between SQLite and plain entity objects by reflecting over a class's
 * declared fields. getFieldForEntiry maps each field to a column type after a leading
 * autoincrement _id, and getCreateTableSql turns that map into a create statement.
 * buildEntityFromCursor and deconstructFromEntity copy values by matching field names to column
 * names.
 */
package cn.alravan.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DbUtil {

	public DbUtil() {
	}

	/**
	 * 获取字段列表
	 * @param clz 实体bean的类类型
	 */
	public static HashMap<String, String> getFieldForEntiry(Class<?> clz) {
		// 获取所有的字段列表
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		// add id at the first
		map.put("_id", "integer primary key autoincrement");
		Field[] fields = clz.getDeclaredFields();
		if (fields != null) {
			for (Field field : fields) {
				field.setAccessible(true);
				System.out.println(field.getName());
				Class<?> fieldType = field.getType();
				// Only primitive int, long and float get their own column type; every other type,
				// including boolean and boxed numbers, falls through to String.
				if (fieldType.equals(Integer.TYPE)) {
					map.put(field.getName(), "integer");
				} else if (fieldType.equals(Long.TYPE)) {
					map.put(field.getName(), "long");
				} else if (fieldType.equals(Float.TYPE)) {
					map.put(field.getName(), "float");
				} else {
					map.put(field.getName(), "String");
				}

			}
			return map;
		}
		
		return null;
	}

	

	/**
	 * 得到删除表sql
	 * @param tableName 表名
	 * @return sql 
	 */
	public static String getDeleteTableSql(String tableName){
		StringBuilder sb = new StringBuilder();
		sb.append("DROP TABLE ");
		sb.append("IF EXISTS ");
		sb.append(tableName);
		return sb.toString();
	}
	
	/**
	 * 根据表名以及字段列表表得到创建表sql语句
	 * @param tableName 表名
	 * @param fields   字段名称与string
	 * @return
	 */
	public static String getCreateTableSql(String tableName, HashMap<String, String> fields) {
		if (tableName != null && fields != null) {
			StringBuilder sb = new StringBuilder();
			// Example: a map of _id, age (integer) and name (String) for table t gives "create
			// table if not exists t( _id integer primary key autoincrement,age integer,name
			// String);".
			sb.append("create table ").append("if not exists ").append(tableName).append("( ");
			Set<Map.Entry<String, String>> entrys = fields.entrySet();
			int i = 0;
			for (Map.Entry<String, String> entry : entrys) {
				sb.append(entry.getKey()).append(" ").append(entry.getValue());
				i++;
				// The counter puts a comma after every column but the last.
				if (i != fields.size())
					sb.append(",");
			}
			sb.append(");");
			return sb.toString();
		}
		return null;
	}

	
	/**
	 * 由数据库中获取的cursor得到实体对象<br>
	 * 
	 * @param cursor
	 * @param clz
	 * @return
	 */
	public static <T> T buildEntityFromCursor(Cursor cursor, Class<? extends T> clz) {
		try {
			T t = clz.newInstance();
			Field[] fields = clz.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				String fieldName = field.getName();
				// Columns are matched by field name, so a field with no column of that name gets
				// index -1.
				int columnIndex = cursor.getColumnIndex(fieldName);
				Class<?> fieldType = field.getType();
				// 基本数据类型为primitive类型
				if (fieldType.equals(Integer.TYPE)) {
					field.setInt(t, cursor.getInt(columnIndex));
				} else if (fieldType.equals(Long.TYPE)) {
					field.setLong(t, cursor.getLong(columnIndex));
				} else if (fieldType.equals(Float.TYPE)) {
					field.setFloat(t, cursor.getFloat(columnIndex));
				} else if (fieldType.equals(Boolean.TYPE)) {
					// deconstructFromEntity stores a boolean as 1 or 0.
					field.setBoolean(t, cursor.getInt(columnIndex) != 0);
				} else {
					field.set(t, cursor.getString(columnIndex));
				}
			}
			return t;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * 将实体分为entryKey和entryValue
	 * @return
	 */
	public static ContentValues deconstructFromEntity(Object entity) {
		ContentValues values = new ContentValues();
		Class<? extends Object> clz = entity.getClass();
		Field[] fields = clz.getDeclaredFields();
		for (Field field : fields) {
			// Each field has its own try, so a field that fails, such as a non-String object in
			// the last branch, is skipped while the others are still put.
			try {
				field.setAccessible(true);
				Class<?> fieldType = field.getType();
				if (fieldType.equals(Integer.TYPE)) {
					values.put(field.getName(), field.getInt(entity));
				} else if (fieldType.equals(Float.TYPE)) {
					values.put(field.getName(), field.getFloat(entity));
				} else if (fieldType.equals(Boolean.TYPE)) {
					values.put(field.getName(), field.getBoolean(entity));
				} else if (fieldType.equals(Long.TYPE)) {
					values.put(field.getName(), field.getLong(entity));

				} else {
					values.put(field.getName(), (String) field.get(entity));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return values;
	}
}
