/*
 * Pairs a raw response body with its HTTP status code; the body stays a string until
 * getResponseJSONObject parses it with fastjson, and isSuccess counts only statuses 200 through
 * 299 as success.
 */
package com.dorsadex.communitytoolkit.vo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class HttpEntity {
	private String responseJSON;
	private int httpStatus;

	/**
	 * Parses afresh on every call, so changes to the returned object never reach the stored body
	 * string.
	 */
	public JSONObject getResponseJSONObject() {
		return JSON.parseObject(responseJSON);
	}

	public boolean isSuccess() {
		return httpStatus >= 200 && httpStatus <= 299;
	}

	public String getResponseJSON() {
		return responseJSON;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setResponseJSON(String responseJSON) {
		this.responseJSON = responseJSON;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public HttpEntity(String responseJSON, int httpStatus) {
		this.responseJSON = responseJSON;
		this.httpStatus = httpStatus;
	}

	public HttpEntity() {
	}
}
