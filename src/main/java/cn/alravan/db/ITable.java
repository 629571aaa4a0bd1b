package cn.alravan.db;

/**
 * 表定义
 *
 */
public interface ITable {
	/**
	 * 创建表的sql语句
	 * 
	 * @return
	 */
	String getCreateTableSql();

	/**
	 * 删除表的sql语句
	 * 
	 * @return
	 */
	String getDeleteTableSql();

}
