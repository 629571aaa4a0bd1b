/*
 * Builds a small zip archive in a temporary folder and checks that UnZipUtil unpacks ordinary
 * entries into the target folder. An apk entry is expected in the zip's parent folder, and an
 * entry climbing out with ".." is not written there. Byte totals, entry names and a missing
 * archive are checked too.
 */
package cn.alravan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnZipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unpacksIntoTheFolderApkBesideTheZipAndSkipsEscapingEntries() throws Exception {
		// Each entry's content is its own name, so its size equals the name's length.
		String[] names = { "a.txt", "sub/b.txt", "app.apk", "../x" };
		File zip = tmp.newFile("z.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		File dir = tmp.newFolder("out");

		assertTrue(UnZipUtil.unpackZip(dir, zip));
		assertArrayEquals("a.txt".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "a.txt").toPath()));
		assertArrayEquals("sub/b.txt".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "sub/b.txt").toPath()));
		// The temporary root holds both z.zip and the out folder, so this is the folder beside the
		// zip.
		assertTrue(new File(tmp.getRoot(), "app.apk").exists());
		assertFalse(new File(dir, "app.apk").exists());
		assertFalse(new File(tmp.getRoot(), "x").exists());

		// Sizes are the name lengths: "a.txt" 5, "sub/b.txt" 9, "app.apk" 7, "../x" 4, total 25.
		assertEquals(5 + 9 + 7 + 4, UnZipUtil.getSize(zip));
		// Names come back in archive order, including the skipped "../x".
		assertEquals(Arrays.asList(names), UnZipUtil.getZipEntryName(zip));
		assertFalse(UnZipUtil.unpackZip(dir, new File(tmp.getRoot(), "none.zip")));
	}
}
