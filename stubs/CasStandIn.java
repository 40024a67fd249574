// Stand-in for the CAS sign-in server, for tests and the README's example: HTTPS on localhost
// (key pair stubs/cas.p12, password "changeit"), paths under /cas. /login?service=S&username=U
// issues a ticket for U and S and redirects to S with it; /serviceValidate?service=S&ticket=T
// answers in the CAS 2.0 XML, each ticket good once. Run: java stubs/CasStandIn.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CasStandIn {

	private static final Map<String, String[]> tickets = new ConcurrentHashMap<String, String[]>();
	private static final AtomicInteger compteur = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		char[] motDePasse = "changeit".toCharArray();
		KeyStore cles = KeyStore.getInstance("PKCS12");
		cles.load(new FileInputStream("stubs/cas.p12"), motDePasse);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(cles, motDePasse);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		HttpsServer serveur = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		serveur.setHttpsConfigurator(new HttpsConfigurator(ssl));
		serveur.createContext("/cas/login", CasStandIn::login);
		serveur.createContext("/cas/serviceValidate", CasStandIn::serviceValidate);
		serveur.start();
		System.out.println("CAS stand-in on https://localhost:" + port + "/cas");
	}

	private static void login(HttpExchange echange) throws java.io.IOException {
		Map<String, String> p = parametres(echange);
		String service = p.get("service");
		// Tickets are ST- plus a counter starting at 1, so they can be predicted, unlike the
		// random service tickets of a real CAS server.
		String ticket = "ST-" + compteur.incrementAndGet();
		// Issues a ticket for whatever username the query names, without asking for any
		// credentials, where a real CAS server authenticates first; tickets here also never
		// expire.
		tickets.put(ticket, new String[] { p.get("username"), service });
		echange.getResponseHeaders().set("Location",
				service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
		echange.sendResponseHeaders(302, -1);
		echange.close();
	}

	private static void serviceValidate(HttpExchange echange) throws java.io.IOException {
		Map<String, String> p = parametres(echange);
		String[] emis = p.get("ticket") == null ? null : tickets.remove(p.get("ticket"));
		String corps;
		if (emis == null) {
			corps = "<cas:authenticationFailure code=\"INVALID_TICKET\">ticket inconnu ou deja utilise</cas:authenticationFailure>";
		} else if (!emis[1].equals(p.get("service"))) {
			corps = "<cas:authenticationFailure code=\"INVALID_SERVICE\">ticket emis pour un autre service</cas:authenticationFailure>";
		} else {
			corps = "<cas:authenticationSuccess><cas:user>" + emis[0] + "</cas:user></cas:authenticationSuccess>";
		}
		byte[] xml = ("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + corps
				+ "</cas:serviceResponse>").getBytes(StandardCharsets.UTF_8);
		echange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		echange.sendResponseHeaders(200, xml.length);
		echange.getResponseBody().write(xml);
		echange.close();
	}

	private static Map<String, String> parametres(HttpExchange echange) {
		Map<String, String> p = new HashMap<String, String>();
		String requete = echange.getRequestURI().getRawQuery();
		if (requete != null) {
			for (String paire : requete.split("&")) {
				int i = paire.indexOf('=');
				if (i > 0) {
					p.put(paire.substring(0, i), URLDecoder.decode(paire.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return p;
	}
}
