// Stand-in for the item-list server and the pay-info server with its payment page, which can't be
// had here: one small HTTP server on 127.0.0.1. It serves the item list it is given and answers
// unpaid: a purchase ID has points and unlocked items only when a test's own call to pay() records
// them. Started by the tests and the example; it points the library's URLs at itself through the
// system property billing.server.
package game.kemco.billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingServerStub {

	/** The answer of getitemlist.php: "code=pay=point,...", or "ERR". */
	public volatile String itemList;
	/** When not empty, payinfo.php answers this error code. */
	public volatile String payError = "";

	private final HttpServer server;
	private final Map<String, Integer> points = new HashMap<String, Integer>();
	private final Map<String, Set<String>> items = new HashMap<String, Set<String>>();
	private final Map<String, List<String>> fresh = new HashMap<String, List<String>>();

	public BillingServerStub(String itemList) throws IOException {
		this.itemList = itemList;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/item/getitemlist.php", ex -> reply(ex, this.itemList));
		server.createContext("/app/pay/payinfo.php", ex -> reply(ex, payInfo(form(ex).get("id"))));
		server.createContext("/app/pay/pay.php", ex -> reply(ex, "<html><body>payment page</body></html>"));
		server.start();
		System.setProperty("billing.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Records a payment for the purchase ID: points to hand out and items to unlock. */
	public synchronized void pay(String purchaseID, int point, String... unlocked) {
		points.merge(purchaseID, point, Integer::sum);
		for (String item : unlocked) {
			if (items.computeIfAbsent(purchaseID, id -> new LinkedHashSet<String>()).add(item))
				fresh.computeIfAbsent(purchaseID, id -> new ArrayList<String>()).add(item);
		}
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("billing.server");
	}

	// "point|all unlocked items|items unlocked since the last answer"; the points are handed out once
	private synchronized String payInfo(String purchaseID) {
		if (!payError.isEmpty())
			return payError;
		String answer = points.getOrDefault(purchaseID, 0) + "|"
				+ String.join(",", items.getOrDefault(purchaseID, new LinkedHashSet<String>())) + "|"
				+ String.join(",", fresh.getOrDefault(purchaseID, new ArrayList<String>()));
		points.remove(purchaseID);
		fresh.remove(purchaseID);
		return answer;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		try (InputStream in = ex.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return form;
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
