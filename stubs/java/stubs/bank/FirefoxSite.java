// Stand-in for the Firefox download host (ftp.mozilla.org) and the browser checksum service (checksums.example).
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * The Linux x86_64 Firefox tar.bz2 (any version) is this machine's Firefox (Debian's firefox-esr, /usr/lib/firefox-esr)
 * under firefox/, the binary named firefox, with the files' modes; packed once a JVM. The checksum service answers the
 * checksum of what it serves, as ChromiumSite does, or the account's "browserchecksum" where set.
 */
public class FirefoxSite extends Site {

	private static final Path BUILD = Path.of("/usr/lib/firefox-esr");
	private static File tar;
	private static String checksum;

	public FirefoxSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "ftp.mozilla.org", "checksums.example" };
	}

	private static synchronized void pack() throws IOException {
		if (tar != null) {
			return;
		}
		File file = File.createTempFile("firefox-linux-x86_64", ".tar.bz2");
		file.deleteOnExit();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new BufferedOutputStream(Files.newOutputStream(file.toPath()))));
				Stream<Path> files = Files.walk(BUILD)) {
			checksum = ChromiumSite.pack(files.filter(Files::isRegularFile), out, path -> {
				String name = BUILD.relativize(path).toString();
				TarArchiveEntry entry = new TarArchiveEntry(path, "firefox/" + (name.equals("firefox-esr") ? "firefox" : name));
				entry.setMode((Integer) Files.getAttribute(path, "unix:mode"));
				return entry;
			});
		}
		tar = file;
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		// Every version in the path gets the same tarball, packed from this machine's Firefox, and
		// any name matching the pattern is served, whereas ftp.mozilla.org serves the build of the
		// requested version and answers 404 for versions it does not host.
		if (path.matches("/pub/firefox/.+\\.linux-x86_64\\.tar\\.bz2")) {
			pack();
			exchange.getResponseHeaders().set("Content-Type", "application/x-bzip2");
			exchange.sendResponseHeaders(200, tar.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(tar.toPath(), out);
			}
		} else if (path.equals("/browserchecksum.php") && "firefox".equals(form.get("browser")) && "linux64".equals(form.get("os"))) {
			pack();
			send(exchange, 200, "text/plain", account.values.getOrDefault("browserchecksum", checksum).getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
