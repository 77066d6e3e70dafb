/*
 * Stand-in for the list service that ServiceComm asks (http://m.listservice.example/), which
 * can't be had here. It serves the list files of one folder by the path of each request, and
 * answers 404 for a file that the folder doesn't hold.
 *
 * Start: java stubs/ListService.java PORT FOLDER   (e.g. java stubs/ListService.java 8080 stubs/lists)
 * The app reaches it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * As a proxy it is sent the whole URL; only its path counts.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ListService {

	public static void main(String[] args) throws IOException {
		final File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			// Only a file's own name counts, so nothing outside the folder is served.
			File list = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			boolean found = list.isFile();
			byte[] body = found ? Files.readAllBytes(list.toPath()) : "not found".getBytes();
			exchange.getResponseHeaders().set("Content-Type", found ? "text/xml" : "text/plain");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("List service on 127.0.0.1:" + args[0] + " serving " + folder);
	}
}
