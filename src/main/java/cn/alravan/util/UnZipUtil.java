package cn.alravan.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * @ClassName: UnZipUtil
 * @Description: 该类主要处理对压缩包的一系列处理
 */
public class UnZipUtil {

	public static boolean unpackZip(File dir, File zipname) {
		System.out.println("开始解压------------");
		InputStream is;
		ZipInputStream zis;
		try {

			String filename;
			is = new FileInputStream(zipname);

			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[2048];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					File fmd = new File(dir, filename);
					// Directory entries whose canonical path escapes dir are skipped rather than
					// created.
					if (!isInside(dir, fmd)) {
						continue;
					}
					fmd.mkdirs();
					continue;
				}
				// Entries ending in .apk are written next to the zip file itself, not into dir.
				File base = filename.endsWith(".apk") ? zipname.getParentFile() : dir;
				File target = new File(base, filename);
				// Skip entries whose path would leave the target directory
				if (!isInside(base, target)) {
					continue;
				}
				// A file entry may come before its directory entry, or without one.
				target.getAbsoluteFile().getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(target);
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
			System.out.println("解压完成-----------------");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	private static boolean isInside(File base, File target) throws IOException {
		// Canonical paths resolve ".." and links, so "a/../../x" is compared by where it really
		// lands.
		String basePath = (base == null ? new File("") : base).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * @Title: getSize
	 * @Description: 返回压缩文件的大小
	 * @return: Long类型的size表示由多少字节
	 */
	public static long getSize(File zipFile) {
		ZipInputStream is = null;
		ZipEntry entry = null;
		long size = 0;
		if (zipFile == null || !zipFile.exists()) {
			return 0;
		}
		System.out.println("开始-----------");
		try {
			is = new ZipInputStream(new FileInputStream(zipFile));
			while ((entry = is.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				// Read to the entry's end first: when its local header records no size, the size
				// comes from the data descriptor after the data.
				is.closeEntry();
				size += entry.getSize();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {

			}
		}
		System.out.println("结束-----------");
		return size;
	}

	/**
	 * @Title: getZipEntryName
	 * @Description:返回Zip压缩包中所有的入口的名称。主要的作用就是压缩包其实是由很多文件，这个作用是获取这个压缩包里所有的文件名
	 * @return: ArrayList
	 *          <String>
	 */
	public static ArrayList<String> getZipEntryName(File zipFile) {
		// A null file gives an empty list; a missing or unreadable file also ends up empty after
		// the caught exception.
		if (zipFile == null) {
			return new ArrayList<String>();
		}
		ArrayList<String> result = new ArrayList<String>();
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(zipFile)));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				result.add(ze.getName());
				zis.closeEntry();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				zis.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

}
