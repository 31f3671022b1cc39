/*
 * Extracts a zip into a directory and packs a directory into a zip. extractAll checks each entry
 * against the canonical output directory and recreates Unix symlinks and execute bits.
 * compressDirectory writes regular files only, so empty directories are not stored.
 */
package de.lannelor.finance.websync.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;

public class ZipFileUtils {
	private static final String LogIdent = "[ZipFileUtils] ";

	// Entpackt das ganze Zip nach outputDir; Ausführbar-Bit und Symlinks (Unix-Angaben im Zip) bleiben erhalten
	public static void extractAll(File zipFile, File outputDir, Class<?> externalLogger) throws Exception {
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		LogDebug.invoke(LogDebug, LogIdent + "Entpacke " + zipFile + " nach " + outputDir + " ...");
		try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
			Path base = outputDir.getCanonicalFile().toPath();
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
				File target = new File(outputDir, entry.getName());
				// getCanonicalFile also resolves links already on disk, so a path through an
				// earlier extracted link that leads outside the output directory fails as well.
				if (!target.getCanonicalFile().toPath().startsWith(base)) { throw new IOException("Ungültiger Pfad im Zip: " + entry.getName()); }
				if (entry.isDirectory()) { FileUtils.forceMkdir(target); continue; }
				FileUtils.forceMkdirParent(target);
				if (entry.isUnixSymlink()) {
					// A symlink entry's data is its target. The target is resolved against the
					// link's canonical parent and must stay under the output directory.
					Path link = Paths.get(zip.getUnixSymlink(entry));
					if (!target.getParentFile().getCanonicalFile().toPath().resolve(link).normalize().startsWith(base)) { throw new IOException("Ungültiges Link-Ziel im Zip: " + entry.getName()); }
					// Removing an existing path first lets a second extraction recreate the link
					// instead of failing.
					Files.deleteIfExists(target.toPath());
					Files.createSymbolicLink(target.toPath(), link);
					continue;
				}
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if ((entry.getUnixMode() & 0111) != 0) { target.setExecutable(true); }
			}
		}
	}

	// Packt die Dateien in sourceDir (bei withSubDirs auch die der Unterverzeichnisse) mit Pfaden relativ zu sourceDir nach zipFile
	public static void compressDirectory(File sourceDir, boolean withSubDirs, File zipFile, Class<?> externalLogger) throws Exception {
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		LogDebug.invoke(LogDebug, LogIdent + "Packe " + sourceDir + " nach " + zipFile + " ...");
		Path root = sourceDir.toPath();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			Stream<Path> files = withSubDirs ? Files.walk(root) : Files.list(root)) {
			// The stream is cast to Iterable so the loop body may throw the IOException of
			// Files.copy. Files.walk also yields the root and any directories, which the filter
			// drops.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names use '/' whatever the platform separator is, for example
				// sub/bild.txt.
				out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
				out.closeEntry();
			}
		}
	}
}
