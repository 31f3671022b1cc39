// Stand-in for the Chrome-for-Testing download host (edgedl.me.gvt1.com) and the browser checksum service (updates.example).
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.function.IOFunction;

/**
 * chrome-linux64.zip (any version) is this machine's Chromium build (/usr/lib/chromium without its chromedriver) under
 * chrome-linux64/, the binary named chrome, with Unix modes; packed once a JVM. The checksum service answers the
 * checksum SecurityUtils.checkBrowserHashWithApacheCommons gives for the unpacked build (md5 of the sorted sha1 + crc32
 * of every file), or the account's "browserchecksum" where set.
 */
public class ChromiumSite extends Site {

	private static final Path BUILD = Path.of("/usr/lib/chromium");
	private static File zip;
	private static String checksum;

	public ChromiumSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "edgedl.me.gvt1.com", "updates.example" };
	}

	private static synchronized void pack() throws IOException {
		if (zip != null) {
			return;
		}
		File file = File.createTempFile("chrome-linux64", ".zip");
		file.deleteOnExit();
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(file); Stream<Path> files = Files.walk(BUILD)) {
			out.setLevel(Deflater.BEST_SPEED);
			checksum = pack(files.filter(p -> Files.isRegularFile(p) && !p.endsWith("chromedriver")), out, path -> {
				String name = BUILD.relativize(path).toString();
				ZipArchiveEntry entry = new ZipArchiveEntry("chrome-linux64/" + (name.equals("chromium") ? "chrome" : name));
				entry.setUnixMode(Files.isExecutable(path) ? 0100755 : 0100644);
				return entry;
			});
		}
		zip = file;
	}

	/** Writes each file into out as the entry made for it; returns the checksum of the files (also used by FirefoxSite). */
	static <E extends ArchiveEntry> String pack(Stream<Path> files, ArchiveOutputStream<E> out, IOFunction<Path, E> entry) throws IOException {
		List<String> hashes = new ArrayList<String>();
		for (Path path : (Iterable<Path>) files::iterator) {
			out.putArchiveEntry(entry.apply(path));
			MessageDigest sha1 = DigestUtils.getSha1Digest();
			CRC32 crc = new CRC32();
			try (InputStream in = new DigestInputStream(new CheckedInputStream(Files.newInputStream(path), crc), sha1)) {
				in.transferTo(out);
			}
			out.closeArchiveEntry();
			hashes.add(Hex.encodeHexString(sha1.digest()) + crc.getValue());
		}
		Collections.sort(hashes);
		return DigestUtils.md5Hex(String.join("", hashes));
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		// Any version in the path gets the same zip, packed once per JVM from this machine's
		// Chromium, while the real Chrome-for-Testing host serves the build of the version asked
		// for.
		if (path.matches("/edgedl/chrome/chrome-for-testing/[^/]+/linux64/chrome-linux64\\.zip")) {
			pack();
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
			exchange.sendResponseHeaders(200, zip.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(zip.toPath(), out);
			}
		} else if (path.equals("/browserchecksum_linux64.php") && "chromium".equals(form.get("browser")) && "linux64".equals(form.get("os"))) {
			pack();
			send(exchange, 200, "text/plain", account.values.getOrDefault("browserchecksum", checksum).getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
