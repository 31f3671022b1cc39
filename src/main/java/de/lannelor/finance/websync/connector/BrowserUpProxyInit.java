/*
 * Prepares and starts one BrowserUp proxy server shared by the whole JVM, and returns that same
 * instance. It can chain the proxy to an upstream proxy taken from the operating system's settings
 * or from host and port values the application supplies. Logging and progress output go through
 * methods named info, warn, debug and log, looked up by reflection on the two classes passed in.
 * Each setter and the start call has its own handler: an IllegalStateException, which the code
 * takes to mean the proxy already runs in this JVM, only logs a debug line and lets the next step
 * run. Any other failure is rethrown as a plain Exception with a German message.
 */
package de.lannelor.finance.websync.connector;

import com.browserup.bup.BrowserUpProxy;
import com.browserup.bup.BrowserUpProxyServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Keeps no per-instance state; all work goes through the static connConfig method and the shared
 * proxy field.
 */
public class BrowserUpProxyInit {
	
	/**
	 * Prefix for every line sent to the external logger; progress monitor messages are sent
	 * without it.
	 */
	private static final String logIdent = "[WebSync:BrowserUpProxyInit] ";

	/**
	 * Created once when the class loads and reused by every call, so configuration from a later
	 * call only takes effect if the proxy accepts it, which the code assumes it does not once
	 * started.
	 */
	private static BrowserUpProxy browserupProxy = new BrowserUpProxyServer();
	
	/**
	 * Null hosts and ports of -1 mean "not configured". The return value is always the shared
	 * proxy, after the start attempt.
	 */
	public static BrowserUpProxy connConfig(boolean lowssl, boolean disableMITM, Class<?> externalLogger, Class<?> externalProgressMonitor, boolean appSysProxyUse, String appProxyHost, int appProxyPort, String appHttpsProxyHost, int appHttpsProxyPort, boolean appProxyAuthUse, String ProxyUser, String ProxyPass ) throws Exception {
		
		// getMethod needs public methods taking one String; a missing one throws
		// NoSuchMethodException here, before the try, so that failure is not wrapped in the German
		// message below.
		final Method LogInfo =  externalLogger.getMethod("info", String.class);
		final Method LogWarn =  externalLogger.getMethod("warn", String.class);
		final Method LogDebug =  externalLogger.getMethod("debug", String.class);
	
		final Method MonitorLog =  externalProgressMonitor.getMethod("log", String.class);
		
		boolean isSelfException = false;
		
		try {
			
			// The Method object is passed as the receiver, which invoke ignores only for static
			// methods, so the logger and monitor methods must be static or every call fails.
			LogInfo.invoke(LogInfo, logIdent + "BrowserUpProxy wird vorbereitet ...");
			
			// Wenn der gleiche BrowserUpProxy bereits gestartet wurde, ergibt sich ein Fehler der ignoriert werden darf
			try {
				// With lowssl set, the proxy accepts upstream server certificates without checking
				// them.
				browserupProxy.setTrustAllServers(lowssl);
			} catch (IllegalStateException error) {
				LogDebug.invoke(LogDebug, logIdent + "setTrustAllServers wird ausgelassen, da der BrowserUp-Proxy in dieser JVM bereits gestartet wurde");
			}

			// Wenn der gleiche BrowserUpProxy bereits gestartet wurde, ergibt sich ein Fehler der ignoriert werden darf
			try {
				browserupProxy.setMitmDisabled(disableMITM);
			} catch (IllegalStateException error) {
				LogDebug.invoke(LogDebug, logIdent + "setMitmDisabled wird ausgelassen, da der BrowserUp-Proxy in dieser JVM bereits gestartet wurde");
			}

			LogDebug.invoke(LogDebug, logIdent + "es wird auf eine Proxy-Konfiguration geprüft ...");

			// Wenn der gleiche BrowserUpProxy bereits gestartet wurde, ergibt sich ein Fehler der ignoriert werden darf
			try {
				
				// Because the outer test requires appSysProxyUse to be false, this branch is taken
				// exactly when system proxies are off and neither the HTTP nor the HTTPS pair is
				// complete. Example: host "p" with port -1 enters here and throws the missing-port
				// error, which only IllegalStateException is not, so it reaches the outer catch.
				if ( (appSysProxyUse == false && (appProxyHost == null||appProxyPort == -1||appSysProxyUse == true ) && (appHttpsProxyHost == null||appHttpsProxyPort == -1||appSysProxyUse == true ))) {
					//KEIN PROXY in der DRIVE
					
					if (appProxyHost != null && appProxyPort == -1 && appSysProxyUse == false) {
						// Es ist ein HTTP-Proxy eingetragen aber der Port fehlt!
						throw new Exception ("Es ist ein HTTP-Proxy eingetragen aber die Port-Einstellung fehlt!");
					} else if (appProxyHost == null && appProxyPort != -1 && appSysProxyUse == false) {
						// Es ist ein HTTP-Proxy-Port eingetragen aber der Host fehlt!
						throw new Exception ("Es ist ein HTTP-Proxy-Port eingetragen aber die Host-Einstellung fehlt!");
					} else if (appHttpsProxyHost != null && appHttpsProxyPort == -1 && appSysProxyUse == false) {
						// Es ist ein HTTPS-Proxy eingetragen aber der Port fehlt!
						throw new Exception ("Es ist ein HTTPS-Proxy eingetragen aber die Port-Einstellung fehlt!");
					} else if (appHttpsProxyHost == null && appHttpsProxyPort != -1 && appSysProxyUse == false) {
						// Es ist ein HTTPS-Proxy-Port eingetragen aber der Host fehlt!
						throw new Exception ("Es ist ein HTTPS-Proxy-Port eingetragen aber die Host-Einstellung fehlt!");
					} else {
						// Reached only when all four values are unset, so the proxy starts without
						// an upstream.
						LogDebug.invoke(LogDebug, logIdent + "... es ist auf keine aktive Weise ein Proxy eingestellt");
					}
				} else {
					// Es ist ein Proxy eingestellt in der Drive
	
					LogInfo.invoke(LogInfo, logIdent + "BrowserUpProxy Proxy-Einstellungen setzen ...");
					MonitorLog.invoke(MonitorLog,"BrowserUpProxy Proxy-Einstellungen setzen ...");
		
					LogDebug.invoke(LogDebug, logIdent + "Die Applikation nutzt den System-Proxy: "+appSysProxyUse);
					LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Host von der Applikation ist: "+appProxyHost);
					LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Port von der Applikation ist: "+appProxyPort);
					LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Host von der Applikation ist: "+appHttpsProxyHost);
					LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Port von der Applikation ist: "+appHttpsProxyPort);		

					// From here on the app's own host and port values are ignored, and only what
					// the JDK reports from the system is used.
					if (appSysProxyUse == true) {
						System.setProperty("java.net.useSystemProxies", "true");

						// One probe URI per scheme; only the first proxy the default ProxySelector
						// returns for it is used.
						Proxy sysProxyHTTP = ProxySelector.getDefault().select(new URI("http://www.java.de")).get(0);
						String sysProxyInfoHTTP = sysProxyHTTP.toString();
						
						Proxy sysProxyHTTPS = ProxySelector.getDefault().select(new URI("https://www.mydrive.ch")).get(0);
						String sysProxyInfoHTTPS = sysProxyHTTPS.toString();
						
						int sysProxyFehler = 0;
						
						LogDebug.invoke(LogDebug, logIdent + "HTTP Proxy-Einstellung des Systems ist für Java: " + sysProxyInfoHTTP);
						LogDebug.invoke(LogDebug, logIdent + "HTTPS Proxy-Einstellung des Systems ist für Java: " + sysProxyInfoHTTPS);
							
						// For a direct connection the Proxy text is "DIRECT"; otherwise it has the
						// form "HTTP @ host:port". Both lookups resolving to direct only produces
						// a warning, and no upstream is chained.
						if ( sysProxyInfoHTTP == "DIRECT" && sysProxyInfoHTTPS == "DIRECT") {
							// Es wird mit diesen Einstellungen kein Proxy ausgebildet
							MonitorLog.invoke(MonitorLog,"Info-Warnung: Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy im System eingetragen!");
							LogInfo.invoke(LogInfo, logIdent + "Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy im System eingetragen!");
							
		
						} else {
							// Es wird mit diesen Einstellungen mindestens für HTTP oder HTTPS ein Proxy ausgebildet
							
							// Auswerten von HTTP
							String sysProxyHost = null;
							// Stays null and 0 when the HTTP lookup was direct, which the fallback
							// test below relies on.
							int sysProxyPort = 0;
							
							if (sysProxyInfoHTTP != "DIRECT") {	
								// Example: "HTTP @ proxy:8080" splits into "HTTP" and
								// "proxy:8080". Both parts are only logged; host and port come
								// from address() below.
								String[] sysProxyValuesString = sysProxyInfoHTTP.split(" @ "); // Es wird "@" verwendet, das Leerzeichen ist aber wichtig
								LogDebug.invoke(LogDebug, logIdent + "SysProxyValuesString: "+sysProxyValuesString);
								String sysProxyProtokol = sysProxyValuesString[0];
								LogDebug.invoke(LogDebug, logIdent + "SysProxyProtokol: "+sysProxyProtokol);
								String SysProxySetting = sysProxyValuesString[1];
								LogDebug.invoke(LogDebug, logIdent + "SysProxySetting: "+SysProxySetting);
								// Host and port are taken from the address of the selected Proxy.
								InetSocketAddress sysProxyAddress = (InetSocketAddress) sysProxyHTTP.address();
								// getHostString returns the configured name or literal without a
								// reverse DNS lookup.
								sysProxyHost = sysProxyAddress.getHostString();
								LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Host des Systems ist für Java: "+sysProxyHost);
								sysProxyPort = sysProxyAddress.getPort();
								LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Port des Systems ist für Java: "+sysProxyPort);
							} else {
								// Kein Wert für den HTTP Proxy gefunden
								MonitorLog.invoke(MonitorLog,"Warnung: Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTP im System eingetragen!");
								LogWarn.invoke(LogWarn, logIdent + "Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTP im System eingetragen!");
								// Counts missing system entries: one per scheme that resolved to
								// direct, plus one more when no usable host remains.
								sysProxyFehler= sysProxyFehler +1;
							}


							
							// Auswerten von HTTPS
							String sysHttpsProxyHost = null;
							int sysHttpsProxyPort = 0;
							// Same parsing as for HTTP, applied to the HTTPS lookup result.
							if (sysProxyInfoHTTPS != "DIRECT") {
								String[] sysHttpsProxyValuesString = sysProxyInfoHTTPS.split(" @ "); // Es wird "@" verwendet, das Leerzeichen ist aber wichtig
								LogDebug.invoke(LogDebug, logIdent + "sysHttpsProxyValuesString: "+sysHttpsProxyValuesString);
								String SysHttpsProxyProtokol = sysHttpsProxyValuesString[0];
								LogDebug.invoke(LogDebug, logIdent + "sysHttpsProxyProtokol: "+SysHttpsProxyProtokol);
								String sysHttpsProxySetting= sysHttpsProxyValuesString[1];
								LogDebug.invoke(LogDebug, logIdent + "sysHttpsProxySetting: "+sysHttpsProxySetting);
								InetSocketAddress sysHttpsProxyAddress = (InetSocketAddress) sysProxyHTTPS.address();
								sysHttpsProxyHost = sysHttpsProxyAddress.getHostString();
								LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Host des Systems ist für Java: "+sysHttpsProxyHost);
								sysHttpsProxyPort = sysHttpsProxyAddress.getPort();
								LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Port des Systems ist für Java: "+sysHttpsProxyPort);
							} else {
								// Kein Wert für den HTTPS Proxy gefunden
								MonitorLog.invoke(MonitorLog,"Warnung: Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTPS im System eingetragen!");
								LogWarn.invoke(LogWarn, logIdent + "Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTPS im System eingetragen!");
								sysProxyFehler= sysProxyFehler +1;
							}
							
							
							// An HTTPS upstream is preferred. Example: HTTPS direct and HTTP
							// "proxy:3128" leave sysHttpsProxyHost null, so the HTTP fallback
							// below chains to proxy:3128.
							if (sysHttpsProxyHost != null && sysHttpsProxyPort != -1) {
								
									browserupProxy.setChainedProxy(new InetSocketAddress(sysHttpsProxyHost, sysHttpsProxyPort));
									// Set together with the address in every branch that chains an
									// upstream.
									browserupProxy.setChainedProxyHTTPS(true);

									MonitorLog.invoke(MonitorLog,"OK: Es wird der HTTPS-Proxy vom System benutzt");
									LogInfo.invoke(LogInfo, logIdent + "Es wird der HTTPS-Proxy vom System benutzt");
								
							} else {
								if (sysProxyHost != null && sysProxyPort != -1) {
									
									// Es wurde nicht der HTTPS-Proxy genutzt, es wird aber der HTTP-Proxy zum proxyn benutzt
									browserupProxy.setChainedProxy(new InetSocketAddress(sysProxyHost, sysProxyPort));
									browserupProxy.setChainedProxyHTTPS(true);
			
									MonitorLog.invoke(MonitorLog,"Warnung: Es wird der HTTP-Proxy vom System benutzt. Sollte dieser kein HTTPS unterstüzen gibt es Fehler!");
									LogWarn.invoke(LogWarn, logIdent + "Es wird der HTTP-Proxy vom System benutzt. Sollte dieser kein HTTPS unterstüzen gibt es Fehler!");

								} else {
									// für HTTP oder für HTTPS gibt es keine Systemproxy Daten
									sysProxyFehler = sysProxyFehler +1;
									
									// The extra hint only appears when the counter reaches 3, that
									// is, both schemes were direct and no fallback host exists.
									if ( sysProxyFehler == 3) {
										MonitorLog.invoke(MonitorLog,"Warnungs-INFO: Es sieht so aus als würden Sie eigentlich keinen Proxy verwenden ...");
										MonitorLog.invoke(MonitorLog,"Warnungs-INFO: ... entfernen Sie daher womöglich einfach den Hacken der Proxykonfiguration ...");
										MonitorLog.invoke(MonitorLog,"Warnungs-INFO: ... 'System-Einstellungen verwenden' in den Programm-Einstellungen, um diesen Fehler zu beheben");
									}
									
									// Thrown inside the try, so the outer catch wraps it with the
									// stack trace.
									throw new Exception ("Systemproxy-Einstellungen verwenden ist gewählt: aber bei diesen fehlt offensichtlich ein Eintrag!");
								}
							}
						} // Ende des direkten Proxywerts
						
					} else if (appHttpsProxyHost != null && appHttpsProxyPort != -1 && appSysProxyUse == false) {

						// Es werden die HTTPS-Proxy Einstellungen verwendet
						browserupProxy.setChainedProxy(new InetSocketAddress(appHttpsProxyHost, appHttpsProxyPort));
						// App settings follow the same order as the system branch: a complete
						// HTTPS pair wins over the HTTP pair.
						browserupProxy.setChainedProxyHTTPS(true);

						MonitorLog.invoke(MonitorLog,"OK: Es wird der HTTPS-Proxy von der Applikation benutzt");
						LogInfo.invoke(LogInfo, logIdent + "Es wird der HTTPS-Proxy von der Applikation benutzt");

					} else if (appProxyHost != null && appProxyPort != -1 && appSysProxyUse == false){

						// Es werden die HTTP-Proxy-Einstellungen verwendet
						browserupProxy.setChainedProxy(new InetSocketAddress(appProxyHost, appProxyPort));
						// Used only when the HTTPS pair is incomplete. If neither pair is complete
						// here, nothing is chained.
						browserupProxy.setChainedProxyHTTPS(true);

						MonitorLog.invoke(MonitorLog,"Warnung: Es wird der HTTP-Proxy von der Applikation benutzt. Sollte dieser kein HTTPS unterstüzen gibt es Fehler!");
						LogWarn.invoke(LogWarn, logIdent + "Es wird der HTTP-Proxy von der Applikation benutzt. Sollte dieser kein HTTPS unterstüzen gibt es Fehler!");
						
					}

				}
				
				String proxyType = "Direct";
				// A null chained proxy means the proxy connects directly; only a chained one is
				// logged with host and port.
				if ( browserupProxy.getChainedProxy() != null) {
					proxyType = "Manual";
					LogDebug.invoke(LogDebug, logIdent + "UpstreamProxy-Einstellungen::: Type: "+proxyType+" ::: Adress: "+browserupProxy.getChainedProxy().getHostString()+" :: Port: "+String.valueOf(browserupProxy.getChainedProxy().getPort()));
				}
			} catch (IllegalStateException error) {
				// A setter rejected by a running proxy skips the whole upstream block, including
				// any later setters in it.
				LogDebug.invoke(LogDebug, logIdent + "setChainedProxy wird ausgelassen, da der BrowserUp-Proxy in dieser JVM bereits gestartet wurde");
			}
			
			// Wenn der gleiche BrowserUpProxy bereits gestartet wurde, ergibt sich ein Fehler der ignoriert werden darf
			try {
				// Runs last, so every setting made above is in place before the proxy starts
				// listening.
				browserupProxy.start();
			} catch (IllegalStateException error) {
				LogDebug.invoke(LogDebug, logIdent + "Starten wird ausgelassen, da der BrowserUp-Proxy in dieser JVM bereits gestartet wurde");
			}
			
			LogInfo.invoke(LogInfo, logIdent + "BrowserUpProxy wurde erfolgreich vorbereitet");
		} catch (Exception error) {
			
			// Chooses between passing on the bare message and wrapping it with the full stack
			// trace. Reflection failures from the logger or monitor calls, such as an
			// InvocationTargetException, also end up here.
			if (isSelfException == true) {
				throw new Exception (error.getMessage());
			} else {
				// The new Exception keeps no cause, so callers see the original error only as
				// text.
				throw new Exception ("Erstellen des BrowserUp Proxy fehlgeschlagen!\nStacktrace: "+ExceptionUtils.getStackTrace(error));
			}
			
		}
		

				
		// Callers all get the same instance, whether this call started it or an earlier one did.
		return browserupProxy;
	}
	
}
