package com.bririmex.core;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listens on port 80 of this machine, where the test JVM's hosts file points the crash report and
 * vendor hosts, and keeps each POST's path and form fields. It answers "ok <path>".
 */
public class PostListener implements AutoCloseable {
	private final HttpServer m_server;
	private final LinkedBlockingQueue<Map<String, String>> m_posts = new LinkedBlockingQueue<Map<String, String>>();

	public PostListener() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		m_server.createContext("/", exchange -> {
			Map<String, String> post = new HashMap<String, String>();
			post.put("path", exchange.getRequestURI().getPath());
			post.put("method", exchange.getRequestMethod());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					post.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			m_posts.add(post);
			byte[] reply = ("ok " + post.get("path")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		m_server.start();
	}

	/** The next request's fields, with "path" and "method"; null if none comes within 10 s */
	public Map<String, String> next() throws InterruptedException {
		return m_posts.poll(10, TimeUnit.SECONDS);
	}

	/** How many requests came that next() has not taken */
	public int received() {
		return m_posts.size();
	}

	@Override
	public void close() {
		m_server.stop(0);
	}
}
