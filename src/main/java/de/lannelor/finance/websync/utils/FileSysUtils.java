/*
 * File-system helpers that share no state. They pick the newest file in a directory, locate the
 * desktop folder, re-encode a text file, copy file trees, delete stubborn files with retries and
 * hash a file to hex. copyDirectory and copyDirectoryRecursively call each other to walk a tree.
 * getFileChecksum feeds file bytes into a MessageDigest supplied by the caller.
 */
package de.lannelor.finance.websync.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class FileSysUtils {
	
	// returns the most recently modified file in the directory
	public static File lastFileModified(String dir) {
		// listFiles returns null when dir is not a directory or cannot be read, so that case
		// returns null; an empty directory also returns null because choice is never set.
		File fl = new File(dir);
		File[] files = fl.listFiles(new FileFilter() {          
			public boolean accept(File file) {
				return file.isFile();
			}
		});
		if (files == null) {
			return null;
		}
		long lastMod = Long.MIN_VALUE;
		File choice = null;
		for (File file : files) {
			// The comparison is strictly greater, so among files with equal timestamps the first
			// one listed wins; File.listFiles defines no listing order.
			if (file.lastModified() > lastMod) {
				choice = file;
				lastMod = file.lastModified();
			}
		}
		return choice;
	}
	
	/**
	 * Returns the first of Arbeitsplatz, Schreibtisch and Desktop under user.home that exists,
	 * always with a trailing separator; when none exists, the Desktop path is returned anyway. A
	 * missing path is never a directory, so each check amounts to exists() being false, and a
	 * plain file with one of these names also counts as found.
	 */
	public static String getUsersDesktop() {
	    String userDesktopPath = System.getProperty("user.home") + java.io.File.separator + "Arbeitsplatz" + java.io.File.separator; // resulting in "C:\Users\<username>\Arbeitsplatz\"
	    File usersDesktop = new File (userDesktopPath);
	    if (usersDesktop.exists() == false && usersDesktop.isDirectory() == false) {		// possible translated to German
		    userDesktopPath = System.getProperty("user.home") + java.io.File.separator + "Schreibtisch" + java.io.File.separator;
		    usersDesktop = new File (userDesktopPath);
	    }
	    if (usersDesktop.exists() == false && usersDesktop.isDirectory() == false) {		// default possible
		    userDesktopPath = System.getProperty("user.home") + java.io.File.separator + "Desktop" + java.io.File.separator;
		    usersDesktop = new File (userDesktopPath);
	    }
	    return userDesktopPath;
	}
	
	/**
	 * args needs at least four entries; a shorter array throws ArrayIndexOutOfBoundsException
	 * before the try. Read and write failures inside the try are only printed to standard output
	 * and not rethrown. The whole file is held in one string before it is written.
	 */
	public static void fileEncodingConverter (String[] args) {
		// 4 params expected: input file, input charset, output file, output charset
		String inFile = args[0];
	    String inCharsetName = args[1];
		String outFile = args[2];
	    String outCharsetName = args[3];
		try {
			System.out.println("FileEncodingConverter: java.lang.System.getProperty(\"file.encoding\"): " + java.lang.System.getProperty("file.encoding"));
			// When the JVM default encoding is MacRoman, the caller's input charset is replaced by
			// Cp1258.
			if (  java.lang.System.getProperty("file.encoding").equals("MacRoman") ) {
				inCharsetName = "Cp1258";
			}
            System.out.println("FileEncodingConverter: inFile: " + inFile);
            System.out.println("FileEncodingConverter: inCharsetName: " + inCharsetName);
            System.out.println("FileEncodingConverter: outFile: " + outFile);
            System.out.println("FileEncodingConverter: outCharsetName: " + outCharsetName);
            File file = new File(inFile);
            String content = FileUtils.readFileToString(file, inCharsetName);
            FileUtils.write(new File (outFile), content, outCharsetName);
            System.out.println("FileEncodingConverter: Number of input bytes: " + new File(inFile).length());
            System.out.println("FileEncodingConverter: Number of output bytes: " + new File(outFile).length());
        }
        catch(Exception e) {
            System.out.println(e.toString());
        }
	}

	// copies a single file or a whole directory tree
    public static void copyDirectory(File sourceDir, File targetDir) throws IOException {
        // A source that is not a directory is copied as a single file, replacing an existing
        // target and keeping its attributes; directories are recreated without copying their
        // attributes.
        if (sourceDir.isDirectory()) {
        	copyDirectoryRecursively(sourceDir, targetDir);
        } else {
            Files.copy(sourceDir.toPath(), targetDir.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        }
        
    }
    /**
     * mkdir creates only the last level, so the parent of target must exist. Its result is not
     * checked, so a failure surfaces only when a file inside is copied.
     */
    private static void copyDirectoryRecursively(File source, File target) throws IOException {
        if (!target.exists()) {
            target.mkdir();
        }
        for (String child : source.list()) {
            copyDirectory(new File(source, child), new File(target, child));
        }
    }
    
    /**
     * Tries up to three rounds to delete target, either as a tree walk or through a chain of
     * single-file strategies. If target still exists afterwards, it is registered for deletion on
     * JVM exit and an IOException carries the last recorded error and stack trace.
     */
    public static void forceDeleteTarget (File target) throws IOException, InterruptedException { 
    	// deletes file or directory, with some additional retry rounds
    	int round = 0;
    	String lastErrorText = null;
    	String stacktrace = null;
    	do {
	    	if (target.exists()) {
	    		if (target.isDirectory()) {
		    		try {
		    			// Files are deleted on visit and each directory after its contents, so
		    			// directories are empty when removed; the first failing delete aborts the
		    			// walk.
		    			Files.walkFileTree(target.toPath(), new SimpleFileVisitor<Path>() {
		
		    				@Override
		    				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		    					Files.delete(file);
		    					return FileVisitResult.CONTINUE;
		    				}
		
		    				@Override
		    				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		    					Files.delete(dir);
		    					return FileVisitResult.CONTINUE;
		    				}
		
		    			});
		        	} catch (IOException error) {
		        		// In the fallback, reverse path order puts a child such as a/b before its
		        		// parent a, and File.delete results are ignored; the error is recorded
		        		// only when this walk itself completes.
		        		try (Stream<Path> dirStream = Files.walk(target.toPath())) {
		        		    dirStream
		        		      .map(Path::toFile)
		        		      .sorted(Comparator.reverseOrder())
		        		      .forEach(File::delete);
		        		    lastErrorText = error.getMessage();
		        		    stacktrace = ExceptionUtils.getStackTrace(error);
		        		}
		        	}
	    		} else {
	    			// waiter is shared by the three polling loops below, so their limits of 10, 15
	    			// and 20 are cumulative. Together they sleep at most about two seconds in 100
	    			// ms steps, and each loop that runs sleeps at least once.
	    			int waiter = 0;
			    	// first: via simple delete
					try {
						if (target.exists()) {
							java.nio.file.Files.delete(target.toPath());
						}
						// second: via deleteIfExists
						java.nio.file.Files.deleteIfExists(target.toPath());
					} catch (IOException delLater) {
			    		lastErrorText = delLater.getMessage();
			    		stacktrace = ExceptionUtils.getStackTrace(delLater);
					}
					if (target.exists()) {
						// try the next way
					    try {
					    	FileDeleteStrategy.FORCE.delete(target);
					    } catch (Exception delLater) {
				    		lastErrorText = delLater.getMessage();
				    		stacktrace = ExceptionUtils.getStackTrace(delLater);
					    }
					    do {
					    	Thread.sleep(100);
					    	waiter++;
					    } while (target.exists() == true && waiter < 10);
					    
					}
					if (target.exists()) {
						// next: via forceDelete
						try {
							FileUtils.forceDelete(target);
					    	do {
						    	Thread.sleep(100);
						    	waiter++;
						    } while (target.exists() == true && waiter < 15);
						} catch (Exception delLater) {
				    		lastErrorText = delLater.getMessage();
				    		stacktrace = ExceptionUtils.getStackTrace(delLater);
						}
						
					}
					// In this branch target was not a directory at the first check, so this runs
					// only if it became one since; cleanDirectory empties it before
					// deleteDirectory removes it.
					if (target.exists() && target.isDirectory()) {
						// last: via two commands
						try {
							FileUtils.cleanDirectory(target);
							FileUtils.deleteDirectory(target);
					    	do {
						    	Thread.sleep(100);
						    	waiter++;
						    } while (target.exists() == true && waiter < 20);
						} catch (Exception delLater) {
				    		lastErrorText = delLater.getMessage();
				    		stacktrace = ExceptionUtils.getStackTrace(delLater);
						}
						
					}
	    		}
	    	}
	    	// Each round starts from the current state of target, so a target that disappears in
	    	// the meantime ends the loop early.
	    	round++;
	    } while (target.exists() == true && round < 3);
		//verify if the file still exists.
	    if (target.exists() == true) {
			// not removeable file-location failsafe
	    	FileUtils.forceDeleteOnExit(target);
			throw new IOException("Not possible to delete target! (planned to delete on exit); Delete this target, plz => '"+target+"'  [ErrorMsg: "+lastErrorText+"]" + "\nStacktrace: " + stacktrace);
		}
    }

	/**
	 * Reads the file in 1024-byte chunks into digest and returns lowercase hex, two digits per
	 * byte. digest() resets the digest afterwards, but bytes from earlier updates by the caller
	 * would be mixed into the result.
	 */
	public static String getFileChecksum (MessageDigest digest, File file) throws IOException {
		//Get file input stream for reading the file content
		FileInputStream fis = new FileInputStream(file);
		//Create byte array to read data in chunks
		byte[] byteArray = new byte[1024];
		int bytesCount = 0;
		//Read file data and update in message digest
		while ((bytesCount = fis.read(byteArray)) != -1) {
			digest.update(byteArray, 0, bytesCount);
		};
		fis.close();
		//Get the hash's bytes
		byte[] bytes = digest.digest();
		//Convert it to hexadecimal format
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
			// keeps a leading zero: byte 0x0a gives 10 + 256 = 266, hex 10a, appended as 0a.
			sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
		}
		//return complete hash
		return sb.toString();
	}   	

}
