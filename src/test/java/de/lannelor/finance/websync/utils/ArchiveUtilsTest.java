/*
 * Round-trips files through ZipFileUtils and TarFileUtils inside a JUnit temporary directory. The
 * tests check content, links and execute bits on the extracted files. Log is passed as the logger
 * class; its static methods do nothing but satisfy the reflective debug and trace calls.
 */
package de.lannelor.finance.websync.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.archivers.zip.UnixStat;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveUtilsTest {

	private static class Log {
		public static void info(String s) {}
		public static void warn(String s) {}
		public static void error(String s) {}
		public static void debug(String s) {}
		public static void trace(String s) {}
	}

	@TempDir
	Path tmp;

	@Test
	void zipCompressAndExtractKeepsContent() throws Exception {
		// page.htm goes into src and bild.txt into src/sub, so packing src with subdirectories
		// gives the entries page.htm and sub/bild.txt, which extraction restores under out.
		Path src = Files.createDirectories(tmp.resolve("src/sub"));
		Files.writeString(src.resolveSibling("page.htm"), "<html>Seite</html>");
		Files.writeString(src.resolve("bild.txt"), "Unterordner");
		ZipFileUtils.compressDirectory(src.getParent().toFile(), true, tmp.resolve("a.zip").toFile(), Log.class);
		ZipFileUtils.extractAll(tmp.resolve("a.zip").toFile(), tmp.resolve("out").toFile(), Log.class);
		assertEquals("<html>Seite</html>", Files.readString(tmp.resolve("out/page.htm")));
		assertEquals("Unterordner", Files.readString(tmp.resolve("out/sub/bild.txt")));
	}

	@Test
	void zipExtractAgainReplacesSymlink() throws Exception {
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(tmp.resolve("l.zip").toFile())) {
			ZipArchiveEntry link = new ZipArchiveEntry("chrome/Current");
			// LINK_FLAG marks the entry as a Unix symlink, and its data "A" becomes the link
			// target, resolved against out/chrome and so inside out.
			link.setUnixMode(UnixStat.LINK_FLAG | 0777);
			zip.putArchiveEntry(link);
			zip.write("A".getBytes(StandardCharsets.UTF_8));
			zip.closeArchiveEntry();
		}
		ZipFileUtils.extractAll(tmp.resolve("l.zip").toFile(), tmp.resolve("out").toFile(), Log.class);
		// The second extraction meets the existing link and must replace it rather than fail.
		ZipFileUtils.extractAll(tmp.resolve("l.zip").toFile(), tmp.resolve("out").toFile(), Log.class);
		assertEquals(Path.of("A"), Files.readSymbolicLink(tmp.resolve("out/chrome/Current")));
	}

	@Test
	void tarExtractKeepsExecutableBitAndSymlink() throws Exception {
		byte[] script = "#!/bin/sh\necho ok\n".getBytes(StandardCharsets.UTF_8);
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(tmp.resolve("a.tar")))) {
			TarArchiveEntry exe = new TarArchiveEntry("firefox/firefox");
			exe.setMode(0755);
			exe.setSize(script.length);
			tar.putArchiveEntry(exe);
			tar.write(script);
			tar.closeArchiveEntry();
			TarArchiveEntry txt = new TarArchiveEntry("firefox/readme.txt");
			// readme.txt keeps the entry's default mode, and the test expects it to have no owner
			// execute bit after extraction.
			txt.setSize(script.length);
			tar.putArchiveEntry(txt);
			tar.write(script);
			tar.closeArchiveEntry();
			TarArchiveEntry link = new TarArchiveEntry("firefox/link", TarConstants.LF_SYMLINK);
			// The link text firefox resolves against out/firefox to out/firefox/firefox, inside
			// the output directory.
			link.setLinkName("firefox");
			tar.putArchiveEntry(link);
			tar.closeArchiveEntry();
		}
		TarFileUtils.extractAll(tmp.resolve("a.tar").toString(), tmp.resolve("out").toString(), Log.class);
		Path dir = tmp.resolve("out/firefox");
		assertEquals("#!/bin/sh\necho ok\n", Files.readString(dir.resolve("firefox")));
		// getPosixFilePermissions throws UnsupportedOperationException on file systems without
		// POSIX attributes, so this test needs one.
		assertTrue(Files.getPosixFilePermissions(dir.resolve("firefox")).contains(PosixFilePermission.OWNER_EXECUTE));
		assertFalse(Files.getPosixFilePermissions(dir.resolve("readme.txt")).contains(PosixFilePermission.OWNER_EXECUTE));
		assertTrue(Files.isSymbolicLink(dir.resolve("link")));
	}
}
