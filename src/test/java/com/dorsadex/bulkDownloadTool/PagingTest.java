/*
 * Checks two loops that page through the service: the package summary, and the sender list read by
 * loadAllSendersByLoginVo. Each test starts a local HttpServer whose answers come from a function
 * of the request path and query, and points UserData at it. asked records every request. The
 * assertions count those requests to show that a loop ends and how often a page is retried.
 */
package com.dorsadex.bulkDownloadTool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.service.PackageService;
import com.dorsadex.bulkDownloadTool.service.SenderService;
import com.dorsadex.bulkDownloadTool.vo.AccountVo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Paging against a service whose pages hold fewer items than it counts, or fail. */
class PagingTest {

	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;

	/** Answers each request with the status and body that the function gives for its path and query. */
	private void serve(Function<String, Object[]> answers) throws IOException {
		// Port 0 binds a free loopback port, whose number is then read back for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Repeated slashes are collapsed, so checks on requests do not depend on how the base
			// URL and path are joined.
			String request = ex.getRequestURI().toString().replaceAll("/+", "/");
			asked.add(request);
			Object[] answer = answers.apply(request);
			byte[] body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
			// answer[0] is the status and answer[1] the body, sent with its exact length.
			ex.sendResponseHeaders((Integer) answer[0], body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		UserData.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// Requests go straight to the server, bypassing any proxy an earlier test left set.
		UserData.proxy = null;
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	/**
	 * The count says 3 but the page is empty. A loop that waited for 3 packages would ask forever,
	 * so the timeout fails it after 20 seconds, and a single request shows the empty page ended
	 * it.
	 */
	@Test
	void theSummaryEndsWhenItsPagesHoldFewerPackagesThanItCounts() throws Exception {
		// Packages deleted after they were counted.
		serve(request -> new Object[] { 200, "{\"totalElements\": 3, \"content\": []}" });
		UserData.allPackages = new LinkedHashMap<>();
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> PackageService.getInstance().getTransactionSummry("a", "b", null));
		assertEquals(1, asked.size(), asked.toString());
	}

	@Test
	void aSenderPageThatFailsThreeTimesEndsTheListingWithItsError() throws Exception {
		// The first page holds 100 senders out of a count of 150, so the next page asked for
		// starts at from=101.
		StringBuilder fullPage = new StringBuilder("{\"count\": 150, \"results\": [");
		for (int i = 1; i <= 100; i++) {
			fullPage.append(i > 1 ? "," : "").append("{\"id\": \"s").append(i).append("\", \"status\": \"ACTIVE\"}");
		}
		String firstPage = fullPage.append("]}").toString();
		// The session call returns a manager without roles and permissions. The first sender page
		// succeeds, and every other request gets 503 "Busy".
		serve(request -> request.startsWith("/api/session") ? new Object[] { 200, "{\"account\": {\"owner\": \"o\"}, \"user\": {\"id\": \"m\", "
				+ "\"status\": \"ACTIVE\", \"type\": \"MANAGER\"}, \"features\": {\"rolesAndPermissions\": false}}" }
				: request.contains("from=1&") ? new Object[] { 200, firstPage } : new Object[] { 503, "{\"message\": \"Busy\"}" });
		IOException error = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> assertThrows(IOException.class, () -> SenderService.getInstance().loadAllSendersByLoginVo(new AccountVo())));
		assertTrue(error.getMessage().contains("Busy"), error.getMessage());
		// Three requests for the page at 101 show it is tried three times before the error is
		// thrown.
		assertEquals(3, asked.stream().filter(r -> r.contains("from=101&")).count(), asked.toString());
	}
}
