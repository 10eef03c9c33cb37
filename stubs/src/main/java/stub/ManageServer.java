// Stand-in for the push management service, which can't be had here: a plain JDK HTTP server that
// accepts RegisterPushServer with its register key and records what registered.
// Start: java -cp target/push-server.jar stub.ManageServer PORT REGISTER_KEY
package stub;

import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManageServer implements HttpHandler {

	/** The data of each accepted registration. */
	public final List<IData> registered = new CopyOnWriteArrayList<IData>();

	private final String registerKey;

	private final HttpServer server;

	public ManageServer(int port, String registerKey) throws IOException {
		this.registerKey = registerKey;
		this.server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String field : body.toString("UTF-8").split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
			}
		}

		IData result = new DataMap();
		try {
			IData data = new DataMap(form.get("data"));
			if (!"RegisterPushServer".equals(form.get("action"))) {
				refuse(result, "unknown action: " + form.get("action"));
			} else if (!registerKey.equals(data.get("server_register_key"))) {
				refuse(result, "wrong server_register_key");
			} else {
				registered.add(data);
				result.put("X_RESULTCODE", 0);
				System.out.println("registered push server " + data.get("host") + " mqttPort " + data.getInt("mqttPort") + " httpPort " + data.getInt("httpPort"));
			}
		} catch (RuntimeException e) {
			refuse(result, "bad data: " + e.getMessage());
		}

		byte[] answer = result.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static void refuse(IData result, String reason) {
		result.put("X_RESULTCODE", -1);
		result.put("X_RESULTINFO", reason);
	}

	public static void main(String[] args) throws IOException {
		ManageServer manage = new ManageServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("management stand-in listening on port " + manage.getPort());
	}
}
