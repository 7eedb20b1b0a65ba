package com.dorsadex.bulkDownloadTool.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class InstanceUtil {

	/**
	 * Environment name to base URL, in the order the drop-down shows them. The on-prem entry's
	 * server comes from the URL field.
	 */
	public static final Map<String, String> endPointList = new LinkedHashMap<String, String>() {
		{
			put("--Specify your own (for on-prem users)--", "");
		}
	};

	public static String getUrlByKey(String key) {
		return endPointList.get(key);
	}
}
