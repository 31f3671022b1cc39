/*
 * Computes fingerprints of files and directory trees: one MD5 over a filtered browser
 * installation, a digest chosen by name from DigestUtils, or a CRC32 checksum. Each public method
 * walks the tree through listedFilesFromDirRecursivelySorted, hashes each regular file, joins the
 * per-file results into one string and digests that string again, giving one value per tree.
 * Logging works by reflection on a caller-supplied class. Its warn/trace(String) methods are
 * invoked with the Method object as receiver, which Java ignores only for static methods, so they
 * must be static.
 */
package de.lannelor.finance.websync.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.zip.CRC32;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class SecurityUtils {
    
    private static String LogIdent = "[SecurityUtils] ";
    
    /**
     * A missing path returns null without an exception, while an existing non-directory throws. An
     * empty directory still yields a hash, taken over the empty string.
     */
    public static String checkBrowserHashWithApacheCommons(String fileDir, Class<?> ExternalLogger) throws Exception {

        Method LogWarn    = ExternalLogger.getMethod("warn",  String.class);
        Method LogTrace   = ExternalLogger.getMethod("trace", String.class);
        LogTrace.invoke(LogTrace, LogIdent + "starting hash-calculation with apache commons for security check the browser ...");
        LogTrace.invoke(LogTrace, LogIdent + "... calcualating checksum of: "+fileDir);
        long startTime = (new java.util.Date()).getTime();
        // Instance the file to parse
        File sourcePath = new File(fileDir);
        // init a string-vector containing only the hashes (sha-1 and crc32)
        ArrayList<String> hashStringArray = new ArrayList<String>();
        String hashString = "";
        // init a simply counter
        int filenr = 0;
        // init of a special for cleanly catching the thrown self exception
        boolean isSelfException = false;
        
        try {
            // First check the existence of the path
            if (!sourcePath.exists()) { 
                // Callers must therefore check for null as well as catch exceptions.
                LogWarn.invoke(LogWarn, LogIdent + "Abbruch: angegebener Pfad existiert nicht!");
                return null;
            }
            // Secondly check, that the path is a directory
            if (!sourcePath.isDirectory()){
                // a regular file will cause a special-self-exception for stopping without stacktracing
                isSelfException = true;
                // The flag set just above makes the catch block rethrow only this message, without
                // the stack trace that other failures carry.
                throw new Exception("Abbruch: angegebener Pfad ist kein Verzeichnis!");
            }
            // build a sorted filelist for regulary files in directory recursively
            File[] fullFileList = listedFilesFromDirRecursivelySorted(sourcePath).clone();
            Arrays.sort(fullFileList);
            LogTrace.invoke(LogTrace, LogIdent + String.valueOf(fullFileList.length) + " regular files in this browser-root");
            // A file is hashed only if it is a regular file, not a symlink, not the code-signature
            // resource, not a .log or .DS_ file, not settings.dat, and reached by its canonical
            // path. The last test drops files found through a symlinked directory, which the
            // listing descends into.
            for(File checkfile: fullFileList) {
                // check the filetyp wanted and catch a symlink
                if (      checkfile.isFile() 
                       && !FileUtils.isSymlink(checkfile)
                       && !checkfile.getAbsolutePath().endsWith("/_CodeSignature/CodeResources")
                       && !checkfile.getName().endsWith(".log")
                       && !checkfile.getName().startsWith(".DS_")
                       && !checkfile.getName().equals("settings.dat")
                       && checkfile.getAbsolutePath().equals(checkfile.getCanonicalPath())) {
                    String hash;
                    try (FileInputStream in = new FileInputStream(checkfile)) {
                        hash = DigestUtils.sha1Hex(in);
                    }
                     long checksum = FileUtils.checksumCRC32(checkfile);
                    filenr++;
                    // Each entry is the 40-character SHA-1 hex followed by the decimal CRC32, so a
                    // CRC of 305419896 appends nine digits to the hex.
                    hashStringArray.add(new String(hash+checksum));
                }
            }
            LogTrace.invoke(LogTrace, LogIdent + String.valueOf(hashStringArray.size()) + " regular files to calculate (others are exluded)");
            // now sorting the unique hashchecksum-strings
            LogTrace.invoke(LogTrace, LogIdent + "now sorting the unique hashchecksum-strings ...");
            // Entries carry no path, so after this sort the join order comes from the comparator
            // applied to the hash strings alone.
            Collections.sort(hashStringArray, new StringCharUtils.ArrayListStringComparator());
            hashString = "";
            // concatenate the sorted strings
            for(String hash: hashStringArray) {
                hashString += hash;
            }
            // The joined string, 41 to 50 characters per file, is reduced to a single value by
            // StringCharUtils.createMD5Hash, which also gets the logger class.
            hashString = StringCharUtils.createMD5Hash(hashString, ExternalLogger);
            long endTime = (new java.util.Date()).getTime();
            // Integer division truncates to whole seconds: 2500 ms gives 2, and anything under
            // 1000 ms gives 0.
            long runtime = ( endTime - startTime ) / 1000;
            LogTrace.invoke(LogTrace, LogIdent + "hash of " + fileDir + " is: " + hashString);
            LogTrace.invoke(LogTrace, LogIdent + "checkBrowserHashWithApacheCommons hash-calculation runtime needs: " + String.valueOf(runtime) + " seconds");
        } catch (Exception error) {
            // Only the not-a-directory case keeps its bare message; any other failure, such as an
            // I/O error, is rethrown with its full stack trace as text.
            if (isSelfException)
                throw new Exception(error.getMessage());
            else
                throw new Exception("checkBrowserHashWithApacheCommons fehlerhaft: " + ExceptionUtils.getStackTrace(error));
        }

        return hashString;

    } // end of standalone checkBrowserHashWithApacheCommons function

    
    /**
     * For a directory, the result digests the concatenated per-file hex digests in sorted path
     * order. Any other path is opened as a file, so a missing path fails with a wrapped
     * FileNotFoundException.
     */
    public static String hashWithApacheCommons(String fileDir, String algo, Class<?> ExternalLogger) throws Exception {

        Method LogTrace = ExternalLogger.getMethod("trace", String.class);
        LogTrace.invoke(LogTrace, LogIdent + "starting " + algo + " hash-calculation with apache commons ...");
        LogTrace.invoke(LogTrace, LogIdent + "... calcualating checksum of: "+fileDir);
        long startTime = (new java.util.Date()).getTime();
        // Reflexion of the apache-commons DigestUtils by the algo-string
        Method digestInputStream;
        Method digestString;
        try {
            // algo must prefix a DigestUtils method pair: "sha256" selects sha256Hex(InputStream)
            // and sha256Hex(String). A name lacking either overload is rejected before any file is
            // touched.
            digestInputStream = DigestUtils.class.getMethod(algo + "Hex", InputStream.class);
            digestString = DigestUtils.class.getMethod(algo + "Hex", String.class);
        } catch (NoSuchMethodException metherr) {
            throw new Exception("hashWithApacheCommons fehlerhaft: Algorithmus nicht unterstützt");
        }
        // Instance the file to parse
        File sourcePath = new File(fileDir);
        String hashString = "";
       
        try {
            // Check, whether the path is a regular file or directory
            if (sourcePath.isDirectory()){
                // build a sorted filelist for regulary files in directory recursively
                File[] fullFileList = listedFilesFromDirRecursivelySorted(sourcePath);
                // No filtering beyond regular files happens here, and symlinked files and
                // directories are followed.
                for(File checkfile: fullFileList) {
                    // only regular files are hashed
                    if ( checkfile.isFile() ) {
                        String hash;
                        try (FileInputStream in = new FileInputStream(checkfile)) {
                            hash = (String) digestInputStream.invoke(digestInputStream, in);
                        }
                        hashString += hash;
                    }
                }
                // The second pass uses the String overload, so with sha1 and two files its input
                // is 80 hex characters.
                hashString = (String) digestString.invoke(digestString, hashString);
            } else {
                hashString = (String) digestInputStream.invoke(digestInputStream, new FileInputStream(sourcePath));
            }
            long endTime = (new java.util.Date()).getTime();
            long runtime = ( endTime - startTime ) / 1000;
            LogTrace.invoke(LogTrace, LogIdent + algo + "-hash of " + fileDir + " is: " + hashString);
            LogTrace.invoke(LogTrace, LogIdent + "hashWithApacheCommons " + algo + " hash-calculation runtime needs: " + String.valueOf(runtime) + " seconds");
                
        } catch (Exception error) { throw new Exception("hashWithApacheCommons fehlerhaft: " + ExceptionUtils.getStackTrace(error)); }

        return hashString;

    } // end of standalone hashWithApacheCommons function
            
            
    /**
     * Same shape as hashWithApacheCommons but with CRC32, returning the checksum as a decimal
     * string.
     */
    public static String checksumWithApacheCommons(String fileDir, Class<?> ExternalLogger) throws Exception {
        
        Method LogTrace   = ExternalLogger.getMethod("trace", String.class);
        LogTrace.invoke(LogTrace, LogIdent + "starting crc32 checksum-calculation with apache commons ...");
        LogTrace.invoke(LogTrace, LogIdent + "... calcualating checksum of: "+fileDir);
        long startTime = (new java.util.Date()).getTime();
        // Instance the file to parse
        File sourcePath = new File(fileDir);
        String checksumString = "";
        try {
            // Check, whether the path is a regular file or directory
            if (sourcePath.isDirectory()){
                // build a sorted filelist for regulary files in directory recursively
                File[] fullFileList = listedFilesFromDirRecursivelySorted(sourcePath);
                for(File checkfile: fullFileList) {
                    // only regular files are checksummed
                    if ( checkfile.isFile() ) {
                        long checksum = FileUtils.checksumCRC32(checkfile);
                        // Decimal checksums are joined without separators, so 12 and 345 give
                        // "12345".
                        checksumString += String.valueOf(checksum);
                    }
                }
                CRC32 crc = new CRC32();
                // The joined digits are ASCII, so getBytes gives the same bytes under any
                // ASCII-compatible default charset. Their CRC32 is the directory result.
                crc.update(checksumString.getBytes());
                checksumString = String.valueOf(crc.getValue());
            } else {
                // A single file or a missing path goes straight to FileUtils.checksumCRC32, and
                // any failure surfaces as the wrapped exception below.
                long checksum = FileUtils.checksumCRC32(sourcePath);
                checksumString = String.valueOf(checksum);
            }
            long endTime = (new java.util.Date()).getTime();
            long runtime = ( endTime - startTime ) / 1000;
            LogTrace.invoke(LogTrace, LogIdent + "crc32-checksum of " + fileDir + " is: " + checksumString);
            LogTrace.invoke(LogTrace, LogIdent + "checksumWithApacheCommons crc32 checksum-calculation runtime needs: " + String.valueOf(runtime) + " seconds");
               
        } catch (Exception error) { throw new Exception("checksumWithApacheCommons fehlerhaft: " + ExceptionUtils.getStackTrace(error)); }

        return checksumString;
        
    } // end of standalone checksumWithApacheCommons function
            
    
    /**
     * Returns File.listFiles unchanged, so the result is null when currentDir is not a directory,
     * and the entries have no guaranteed order.
     */
    protected static File[] listedFilesFromDir(File currentDir) {
        File[] fileList = currentDir.listFiles();
        return fileList;
    }
    
    /**
     * Depth-first: each subdirectory's files are gathered by the recursive call and appended, then
     * the whole array is sorted by path before returning. Directories themselves never appear in
     * the result.
     */
    protected static File[] listedFilesFromDirRecursivelySorted(File currentDir) {
        File[] fileList = currentDir.listFiles();
        File[] fullFileList = new File[0];
        for(File checkfile: fileList) {
            // isDirectory follows symbolic links, so a linked directory is descended into like a
            // real one.
            if (checkfile.isDirectory()) {
                File[] subDir = listedFilesFromDirRecursivelySorted(checkfile);
                fullFileList = ArrayUtils.addAll(fullFileList, subDir);
            } else if (checkfile.isFile()) {
                File[] subFile = {checkfile};
                fullFileList = ArrayUtils.addAll(fullFileList, subFile);
            } else { System.out.println(LogIdent + "ignore while is not a directory or regular file: "+checkfile.getAbsolutePath()); }
        }
        // sort the collected filelist
        Arrays.sort(fullFileList);
        return fullFileList;
    }
    
}
