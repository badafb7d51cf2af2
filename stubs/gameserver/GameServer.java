// Stand-in for the game's server, which is not here: on 127.0.0.1 it takes POST /Add with
// {"id": ...} over HTTP and over HTTPS, keeps and prints each ID and answers 200. HTTPS serves
// the key in gameserver.p12 (password "jumpsky"), which the tests and the example trust as a
// device trusts the real server's certificate.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	private static final char[] PASSWORD = "jumpsky".toCharArray();

	public final List<String> ids = new CopyOnWriteArrayList<String>();
	private final HttpServer http;
	private final HttpsServer https;

	/** Port 0 takes a free port. */
	public GameServer(int httpPort, int httpsPort) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = GameServer.class.getResourceAsStream("gameserver.p12")) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/Add", this::add);
			server.start();
		}
	}

	public String httpUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public String httpsUrl() {
		return "https://127.0.0.1:" + https.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private void add(HttpExchange exchange) throws IOException {
		int code = 405;
		if ("POST".equals(exchange.getRequestMethod())) {
			try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8")) {
				String id = new JSONObject(body.useDelimiter("\\A").next()).getString("id");
				ids.add(id);
				System.out.println("game server: added id " + id);
				code = 200;
			} catch (JSONException | RuntimeException e) {
				code = 400;
			}
		}
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}
}
