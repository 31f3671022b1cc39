package de.lannelor.finance.websync.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Unpacks a .tar.bz2 in two steps: bzip2 into a temporary tar inside the output directory, then
 * that tar into the same directory, and finally the temporary tar is removed.
 */
public class TarBzip2FileUtils {
	private static final String LogIdent = "[TarBzip2FileUtils] ";
	private static final int INTERNAL_BUFFER_SIZE = 4096;
	
	@SuppressWarnings("rawtypes")
	public static void extractAll(String bzip2FilePath, String outputDirPath, Class externalLogger) throws Exception {
        Method LogTrace	    = externalLogger.getMethod("trace", new Class[] { String.class });
        
      	// The Method passed as receiver is ignored only because trace is called as a public static
      	// method taking a String.
      	LogTrace.invoke(LogTrace, LogIdent + "bzip2FilePath to unpack: " + bzip2FilePath);
      	LogTrace.invoke(LogTrace, LogIdent + "outputDirPath and file to unpack: " + outputDirPath + File.separator + "bzip2-tempfile.tar");
        
        // Arbeitsverzeichnis erstellen, falls nicht vorhanden
		if (! new File(outputDirPath).exists()) { FileUtils.forceMkdir(new File(outputDirPath)); }
		
		// tar-Datei, die beim Entpacken des bzip2 erstellt wird und nach dem Entpacken vom tar wieder gelöscht wird
		String bzip2TempFile = outputDirPath + File.separator + "bzip2-tempfile.tar";
		// The name is fixed, so a file of that name already in the output directory is overwritten
		// and later deleted.
		File tarFile = new File(bzip2TempFile);
		
		try {
			InputStream fin = Files.newInputStream(Paths.get(bzip2FilePath));	// InputStream to the compressed archive
			BufferedInputStream in = new BufferedInputStream(fin);
			OutputStream out = Files.newOutputStream(Paths.get(bzip2TempFile));	// The tar to decompress to
			BZip2CompressorInputStream bzIn = new BZip2CompressorInputStream(in);
			
			//Extraction process.
			int n = 0;
			final byte[] buffer = new byte[INTERNAL_BUFFER_SIZE];
			// read returns -1 only at end of data and may fill less than the buffer, so only n
			// bytes are written.
			while (-1 != (n = bzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}

			// Closed before TarFileUtils reads the file, so every written byte is in it.
			out.close(); // Close the decompressed tar stream
			bzIn.close(); // Close the compressed archive stream
		} catch (Exception e) {
			throw new Exception("bzip2 unpack error: " + ExceptionUtils.getStackTrace(e));
		}
		
		// tar-Datei entpacken
		TarFileUtils.extractAll(bzip2TempFile, outputDirPath, externalLogger);
		
		// "Temp"-tar-Datei wieder entfernen
		try { FileUtils.forceDelete(tarFile); } catch (Exception e) { FileUtils.forceDeleteOnExit(tarFile); }
	}

}
