package com.dorsadex.bulkDownloadTool;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An HTTP proxy on loopback that records what passes through it; asked directly, it serves a PAC script naming itself for 127.0.0.1. */
final class RecordingProxy {

	/**
	 * Added to on server threads and read by tests, so it is synchronized.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	RecordingProxy() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			URI uri = ex.getRequestURI();
			byte[] answer;
			int status = 200;
			// A client that uses a proxy sends the absolute URI, which has a host; a direct
			// request sends only the path.
			if (uri.getHost() == null) {
				answer = ("function FindProxyForURL(url, host) { return host == \"127.0.0.1\" ? \"PROXY 127.0.0.1:" + port() + "\" : \"DIRECT\"; }")
						.getBytes(StandardCharsets.UTF_8);
			} else {
				requests.add(ex.getRequestMethod() + " " + uri);
				// Proxy.NO_PROXY keeps the forwarded call from going through a proxy again.
				HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
				conn.setRequestMethod(ex.getRequestMethod());
				// Only these three headers are passed on; any others are dropped.
				for (String header : List.of("Authorization", "Cookie", "Content-Type")) {
					if (ex.getRequestHeaders().containsKey(header)) {
						conn.setRequestProperty(header, ex.getRequestHeaders().getFirst(header));
					}
				}
				byte[] body = ex.getRequestBody().readAllBytes();
				if (body.length > 0) {
					conn.setDoOutput(true);
					conn.getOutputStream().write(body);
				}
				status = conn.getResponseCode();
				// getInputStream throws for error statuses, so the error stream is read from 400
				// up; it may be null, hence the empty body.
				InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
				answer = in == null ? new byte[0] : in.readAllBytes();
			}
			// -1 tells HttpServer there is no body, where 0 would mean a body of unknown length.
			ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}
}
