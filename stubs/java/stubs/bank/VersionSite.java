/*
 * Reports the installed Chromium's version as the chrome-for-testing version list.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the browser-version service (chrome-for-testing's last-known-good versions): it
 * answers with the version of the Chromium installed on this machine.
 */
public class VersionSite extends Site {

	public VersionSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "googlechromelabs.github.io" };
	}

	static String installedChromium() throws IOException {
		Process process = new ProcessBuilder(System.getProperty("chromium.binary.path", "/usr/bin/chromium"), "--version").redirectErrorStream(true).start();
		Matcher version = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)").matcher(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		if (!version.find()) {
			throw new IOException("Chromium-Version nicht lesbar");
		}
		return version.group(1);
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (!path.equals("/chrome-for-testing/last-known-good-versions.json")) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String version = installedChromium();
		// Both channels get the same version here, while the real list gives each channel its own.
		send(exchange, 200, "application/json", ("{\"channels\":{\"Stable\":{\"version\":\"" + version + "\"},\"Beta\":{\"version\":\"" + version + "\"}}}").getBytes(StandardCharsets.UTF_8));
	}
}
