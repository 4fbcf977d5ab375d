import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-ins for the two servers the suite talks to, on loopback only: the license server, which
 * refuses every request with HTTP 403, and the online high-score server, which prints each upload
 * it takes and answers 200. Arguments: license port, score port (default 18180 and 18181).
 */
public final class StandInServers implements HttpHandler {

	private final int status;

	private StandInServers(final int status) {
		this.status = status;
	}

	public static void main(final String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18180, 403);
		start(args.length > 1 ? Integer.parseInt(args[1]) : 18181, 200);
		System.out.println("Stand-in servers listening on loopback");
	}

	public static HttpServer start(final int port, final int status) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new StandInServers(status));
		server.start();
		return server;
	}

	public void handle(final HttpExchange exchange) throws IOException {
		final InputStream in = exchange.getRequestBody();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		System.out.println((status == 200 ? "Score server took " : "License server refused ") + exchange.getRequestURI() + ":\n" + body.toString("UTF-8"));
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

}
