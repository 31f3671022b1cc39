/*
 * Unpacks a tar file entry by entry into a directory, creating parent directories, recreating
 * symbolic links and setting execute bits. Every entry path and link target is normalized and must
 * stay under the absolute output directory. Otherwise an IOException ends the run, and entries
 * already written stay in place.
 */
package de.lannelor.finance.websync.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarFileUtils {
	private static final String LogIdent = "[TarFileUtils] ";

	// Entpackt das ganze tar nach outputDirPath; Ausführbar-Bit und symbolische Links bleiben erhalten
	public static void extractAll(String tarFilePath, String outputDirPath, Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		LogTrace.invoke(LogTrace, LogIdent + "Entpacke " + tarFilePath + " nach " + outputDirPath + " ...");
		try (TarArchiveInputStream in = new TarArchiveInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(tarFilePath))))) {
			TarArchiveEntry entry;
			Path base = Paths.get(outputDirPath).toAbsolutePath().normalize();
			while ((entry = in.getNextEntry()) != null) {
				Path target = Paths.get(outputDirPath, entry.getName()).toAbsolutePath().normalize();
				if (!target.startsWith(base)) { throw new IOException(LogIdent + "Eintrag liegt außerhalb des Zielverzeichnisses: " + entry.getName()); }
				if (entry.isDirectory()) { Files.createDirectories(target); continue; }
				Files.createDirectories(target.getParent());
				if (entry.isSymbolicLink()) {
					if (!target.getParent().resolve(entry.getLinkName()).normalize().startsWith(base)) { throw new IOException(LogIdent + "Link zeigt außerhalb des Zielverzeichnisses: " + entry.getName()); }
					// createSymbolicLink fails when the path already exists, so a link or file
					// from an earlier extraction is removed first. The new link keeps the link
					// text exactly as the archive stores it.
					Files.deleteIfExists(target);
					Files.createSymbolicLink(target, Paths.get(entry.getLinkName()));
					continue;
				}
				// Copies only the current entry's bytes from the tar stream; REPLACE_EXISTING lets
				// a second run overwrite files.
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				// 0111 tests the user, group and other execute bits; setExecutable(true) sets only
				// the owner's.
				if ((entry.getMode() & 0111) != 0) { target.toFile().setExecutable(true); }
			}
		}
	}
}
