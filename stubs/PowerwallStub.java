/*
 * A stand-in for the Powerwall gateway, a device: it listens on 127.0.0.1:PORT and answers every
 * GET with the content of FILE as it is at that moment, as JSON.
 *
 * Run: java stubs/PowerwallStub.java PORT FILE
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class PowerwallStub {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get(args[1]));
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Answering on port " + args[0] + " with " + args[1]);
	}
}
