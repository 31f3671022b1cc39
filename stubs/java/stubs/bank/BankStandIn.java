/*
 * Routes every request that a client sends through the proxy to the Site that serves its host, all
 * on the loopback address. start opens a plain HTTP server, an HTTPS server and the proxy socket.
 * tunnel reads the request head of each proxy connection and pipes the rest of that connection to
 * one of the two servers. Both servers hand requests to dispatch, where calls on one site run one
 * at a time under that site's lock. start must come before writeTrustStore and useForJvm, because
 * keyManager creates the static certificate there, over the host names taken from the sites in the
 * constructor.
 */
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the banks' web sites: one server on 127.0.0.1 that the browser, HtmlUnit and the
 * JVM use as their HTTP and HTTPS proxy. CONNECT is answered with TLS on a certificate made here
 * for all served host names; each request goes to the site that serves its host. Any other host
 * gets 502, so nothing leaves the machine.
 */
public class BankStandIn {

	private static final char[] SECRET = "standin".toCharArray();

	private final Map<String, Site> sites = new LinkedHashMap<String, Site>();
	private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "bank-stand-in");
		thread.setDaemon(true);
		return thread;
	});
	private ServerSocket proxy;
	private HttpServer plain;
	private HttpsServer secure;
	private SSLContext tls;
	// One certificate for the JVM's life: the JVM keeps the trust store it read first.
	private static X509Certificate certificate;
	private static javax.net.ssl.KeyManager[] keyManagers;

	public BankStandIn(Account account, Site... bankSites) {
		List<Site> all = new ArrayList<Site>(List.of(bankSites));
		all.add(new VersionSite(account));
		for (Site site : all) {
			for (String host : site.hosts()) {
				sites.put(host, site);
			}
		}
	}

	/** Starts on the given port (0: a free one) and returns the port. */
	public int start(int port) throws Exception {
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManager(), null, null);
		InetAddress local = InetAddress.getLoopbackAddress();
		plain = HttpServer.create(new InetSocketAddress(local, 0), 50);
		secure = HttpsServer.create(new InetSocketAddress(local, 0), 50);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { plain, secure }) {
			server.createContext("/", this::dispatch);
			server.setExecutor(pool);
			server.start();
		}
		proxy = new ServerSocket(port, 50, local);
		pool.execute(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					pool.execute(() -> tunnel(client));
				} catch (IOException closed) {
					return;
				}
			}
		});
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		plain.stop(0);
		secure.stop(0);
	}

	/** Writes a PKCS12 trust store holding the stand-in's certificate. */
	public File writeTrustStore(File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("bank-stand-in", certificate);
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, SECRET);
		}
		return file;
	}

	/** Points the JVM's own URL fetches at the stand-in: proxy and trust store. */
	public void useForJvm(int port) throws Exception {
		File store = writeTrustStore(File.createTempFile("bank-stand-in", ".p12"));
		store.deleteOnExit();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(SECRET));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// Maven's downloads in this JVM may have made the default SSL context already: make it again from the store.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(store, SECRET));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	private synchronized javax.net.ssl.KeyManager[] keyManager() throws Exception {
		if (keyManagers != null) {
			return keyManagers;
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Bank-Stand-in");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 3650L * 86400000L), name, pair.getPublic());
		List<GeneralName> names = new ArrayList<GeneralName>();
		for (String host : sites.keySet()) {
			names.add(new GeneralName(GeneralName.dNSName, host));
		}
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("bank", pair.getPrivate(), SECRET, new X509Certificate[] { certificate });
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, SECRET);
		keyManagers = factory.getKeyManagers();
		return keyManagers;
	}

	private static String host(String hostAndPort) {
		String host = hostAndPort.trim().toLowerCase();
		return host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String hostHeader = exchange.getRequestHeaders().getFirst("Host");
		Site site = hostHeader == null ? null : sites.get(host(hostHeader));
		try {
			if (site == null) {
				Site.send(exchange, 502, "text/plain", ("Kein Stand-in für " + hostHeader).getBytes(StandardCharsets.UTF_8));
			} else {
				synchronized (site) {
					site.handle(exchange, exchange.getRequestURI().getPath(), Site.form(exchange));
				}
			}
		} catch (RuntimeException | IOException error) {
			error.printStackTrace();
			Site.send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * One proxy connection: CONNECT goes to the TLS server, a plain request to the HTTP server. A
	 * client that speaks TLS to the proxy itself (an HTTPS proxy, as BrowserUp's chained proxy) is
	 * answered with TLS first.
	 */
	private void tunnel(Socket client) {
		try (Socket clientSocket = client) {
			PushbackInputStream peek = new PushbackInputStream(client.getInputStream());
			int first = peek.read();
			peek.unread(first);
			Socket proxied = first == 0x16 ? tls.getSocketFactory().createSocket(client, peek, true) : null;
			InputStream in = new BufferedInputStream(proxied == null ? peek : proxied.getInputStream());
			OutputStream out = (proxied == null ? client : proxied).getOutputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				head.write(c);
				if (head.size() >= 4 && new String(head.toByteArray(), head.size() - 4, 4, StandardCharsets.ISO_8859_1).equals("\r\n\r\n")) {
					break;
				}
			}
			String text = head.toString(StandardCharsets.ISO_8859_1);
			String[] request = text.split("\r\n")[0].split(" ");
			if (request.length < 2) {
				return;
			}
			int target;
			byte[] forward;
			if (request[0].equals("CONNECT")) {
				if (!sites.containsKey(host(request[1]))) {
					out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					return;
				}
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				target = secure.getAddress().getPort();
				forward = new byte[0];
			} else {
				target = plain.getAddress().getPort();
				forward = head.toByteArray();
			}
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), target)) {
				server.getOutputStream().write(forward);
				pool.execute(() -> {
					pipe(inStream(server), out);
					try {
						client.close();
					} catch (IOException ignored) {
						// already closed
					}
				});
				pipe(in, server.getOutputStream());
			}
		} catch (IOException error) {
			// connection closed by one side
		}
	}

	private static InputStream inStream(Socket socket) {
		try {
			return socket.getInputStream();
		} catch (IOException error) {
			throw new IllegalStateException(error);
		}
	}

	private static void pipe(InputStream in, OutputStream out) {
		byte[] buffer = new byte[16384];
		try {
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException closed) {
			// the other side closed
		}
	}
}
