// Stand-in for the statistics service GAppRegistrationService (a server this project cannot
// have): an HTTPS server that takes the registration POSTs of HttpStatisticsClient, keeps the
// packs it receives, gives a new install its id and each started session a number.
package garant.ru.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GAppRegistrationService {
	private final HttpsServer server;
	private final List<JSONObject> packs = new ArrayList<JSONObject>();
	/** Last session number of each install. */
	private final Map<String, Long> sessions = new HashMap<String, Long>();

	/**
	 * Serves on the port of this machine with the key of the PKCS12 key store.
	 */
	public GAppRegistrationService(int port, String keyStore, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/GAppRegistrationService", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Every pack received so far, oldest first. */
	public synchronized List<JSONObject> packs() {
		return new ArrayList<JSONObject>(packs);
	}

	private void handle(HttpExchange exchange) {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject reply = answer(exchange.getRequestHeaders().getFirst("appInst"), new JSONObject(body));
			byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	/**
	 * A new install must send its full representation pack first, or it is asked to resend.
	 */
	synchronized JSONObject answer(String install, JSONObject request) throws Exception {
		if (!"reg:".equals(request.getString("selector"))) {
			return new JSONObject().put("error", "unknown selector");
		}
		JSONArray received = request.getJSONArray("arguments").getJSONArray(0);
		boolean full = false;
		int starts = 0;
		for (int i = 0; i < received.length(); i++) {
			JSONObject pack = received.getJSONObject(i);
			full |= pack.optBoolean("full");
			if (pack.has("start")) {
				starts++;
			}
		}
		JSONObject value = new JSONObject();
		if (install == null || !sessions.containsKey(install)) {
			if (!full) {
				return new JSONObject().put("returnValue", value.put("resend", "true"));
			}
			install = "inst-" + (sessions.size() + 1);
			sessions.put(install, 0L);
		}
		for (int i = 0; i < received.length(); i++) {
			packs.add(received.getJSONObject(i));
		}
		long session = sessions.get(install) + starts;
		sessions.put(install, session);
		value.put("ok", "true").put("appInst", install).put("session", String.valueOf(session));
		return new JSONObject().put("returnValue", value);
	}
}
