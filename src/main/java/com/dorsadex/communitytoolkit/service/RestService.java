/*
 * Sends GET, POST and DELETE requests through one private request method, which opens the
 * connection, adds the account's credentials, writes any JSON body and checks the status before a
 * caller reads anything. The public methods differ only in how they turn the body into a result: a
 * parsed JSON object or array, raw bytes, or text with the status code. One lazily created
 * instance is shared.
 */
package com.dorsadex.communitytoolkit.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.utils.HttpURLConnectionUtil;
import com.dorsadex.bulkDownloadTool.vo.AccountVo;
import com.dorsadex.communitytoolkit.vo.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP client for the service's REST calls. Requests go through UserData.proxy when one is
 * set; an answer outside 2xx raises an IOException carrying the server's message.
 */
public class RestService {

	private static RestService restService;

	private RestService() {
	}

	public static RestService getInstance() {
		// Created on the first call and reused after that; the instance has no fields, so calls
		// share no state through it.
		return restService == null ? (restService = new RestService()) : restService;
	}

	public JSONObject doGet(String url, AccountVo accountVo) throws IOException {
		return JSON.parseObject(doGetEntity(url, accountVo).getResponseJSON());
	}

	public JSONArray doGetArray(String url, AccountVo accountVo) throws IOException {
		return JSON.parseArray(doGetEntity(url, accountVo).getResponseJSON());
	}

	public JSONObject doPost(String url, AccountVo accountVo, String jsonBody) throws IOException {
		HttpURLConnection conn = request("POST", url, accountVo, jsonBody);
		return JSON.parseObject(new String(read(conn), StandardCharsets.UTF_8));
	}

	public void doDelete(String url, AccountVo accountVo) throws IOException {
		read(request("DELETE", url, accountVo, null));
	}

	public byte[] doGetByteArray(String url, AccountVo accountVo) throws IOException {
		return read(request("GET", url, accountVo, null));
	}

	public HttpEntity doGetEntity(String url, AccountVo accountVo) throws IOException {
		HttpURLConnection conn = request("GET", url, accountVo, null);
		// request has already thrown for codes outside 200 to 299, so the stored code is always in
		// that range.
		return new HttpEntity(new String(read(conn), StandardCharsets.UTF_8), conn.getResponseCode());
	}

	private HttpURLConnection request(String method, String url, AccountVo accountVo, String jsonBody) throws IOException {
		UserData.info(method + " " + url);
		URL target = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) (UserData.proxy == null ? target.openConnection()
				: target.openConnection(UserData.proxy));
		conn.setRequestMethod(method);
		HttpURLConnectionUtil.addCredential(conn, accountVo);
		// GET and DELETE pass null, so no output stream is opened for them.
		if (jsonBody != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Reading the status sends the request and waits for the answer, so the body must be
		// written before this line.
		int status = conn.getResponseCode();
		if (status < 200 || status > 299) {
			InputStream errorStream = conn.getErrorStream();
			String message = errorStream == null ? "" : new String(errorStream.readAllBytes(), StandardCharsets.UTF_8);
			try {
				// The service answers errors as JSON with a "message"; any other body is shown whole.
				message = JSON.parseObject(message).getString("message");
			} catch (Exception notJson) {
			}
			// For example, status 404 with the body {"message":"not found"} gives "HTTP 404: not
			// found".
			throw new IOException("HTTP " + status + ": " + message);
		}
		return conn;
	}

	private byte[] read(HttpURLConnection conn) throws IOException {
		// The stream is closed once every byte has been read.
		try (InputStream is = conn.getInputStream()) {
			return is.readAllBytes();
		}
	}
}
