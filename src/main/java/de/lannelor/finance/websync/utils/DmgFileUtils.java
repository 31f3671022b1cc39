/*
 * Runs hdiutil as a child process to attach or detach a disk image on macOS. Both public methods
 * go through runHdiutil, which traces the command, exit code and output and throws on a non-zero
 * exit code.
 */
package de.lannelor.finance.websync.utils;

import java.lang.reflect.Method;

// macOS: DMG-Abbilder mit hdiutil ein- und aushängen
public class DmgFileUtils {
	private static final String LogIdent = "[DmgFileUtils] ";

	// Hängt das Abbild unter /Volumes/<Name des Abbilds> ein
	public static void mountDmgImage(String dmgFilePath, Class<?> externalLogger) throws Exception {
		runHdiutil(externalLogger, "hdiutil", "attach", "-nobrowse", dmgFilePath);
	}

	public static void umountDmgImage(String volumePath, Class<?> externalLogger) throws Exception {
		runHdiutil(externalLogger, "hdiutil", "detach", volumePath);
	}

	private static void runHdiutil(Class<?> externalLogger, String... command) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Stderr is merged into stdout and read to the end before waitFor, so hdiutil cannot stall
		// on a full pipe. The bytes are decoded with the platform default charset.
		String output = new String(process.getInputStream().readAllBytes()).trim();
		int exitCode = process.waitFor();
		LogTrace.invoke(LogTrace, LogIdent + String.join(" ", command) + " (Exit-Code " + exitCode + "): " + output);
		if (exitCode != 0) { throw new Exception(String.join(" ", command) + " fehlgeschlagen: " + output); }
	}
}
