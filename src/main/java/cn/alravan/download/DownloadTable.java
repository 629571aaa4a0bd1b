/*
 * Builds the create and drop SQL for the download table; its columns come from the fields DbUtil
 * reads off DownloadRecord.
 */
package cn.alravan.download;

import cn.alravan.db.DbUtil;
import cn.alravan.db.ITable;

/**
 * @ClassName: DownloadTable
 * @Description: 该类负责维护数据库中关于下载的表格
 */
public class DownloadTable implements ITable {

	public final static String TABLE_NAME = "download";

	@Override
	public String getCreateTableSql() {
		return DbUtil.getCreateTableSql(TABLE_NAME,
				DbUtil.getFieldForEntiry(DownloadRecord.class));
	}

	@Override
	public String getDeleteTableSql() {
		return DbUtil.getDeleteTableSql(TABLE_NAME);
	}

}
