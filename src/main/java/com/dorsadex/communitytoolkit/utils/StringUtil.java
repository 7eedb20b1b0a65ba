package com.dorsadex.communitytoolkit.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

public class StringUtil {

	/**
	 * Null, empty and blank text all count as empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}

	/**
	 * Pads the text with spaces to exactly length characters; a longer text is cut so that one
	 * space still ends the column. Null prints as empty.
	 */
	public static String fixedLengthString(String text, int length) {
		String value = text == null ? "" : text;
		if (value.length() >= length) {
			value = value.substring(0, length - 1);
		}
		return String.format("%-" + length + "s", value);
	}

	/**
	 * Appends the parameters as an encoded query string, e.g. "u?a=1&b=2".
	 */
	public static String buildUrl(String url, Map<String, String> params) {
		return url + "?" + params.entrySet().stream()
				.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
	}

	/**
	 * The current time without characters that file names forbid, e.g. "2024-01-31 17-05-09".
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
	}
}
