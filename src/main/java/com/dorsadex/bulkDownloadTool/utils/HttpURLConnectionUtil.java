/*
 * Adds authentication and a fixed User-Agent header to an HTTP connection according to the
 * account's credential type.
 */
package com.dorsadex.bulkDownloadTool.utils;

import com.dorsadex.bulkDownloadTool.vo.AccountVo;

import java.net.HttpURLConnection;

public class HttpURLConnectionUtil {

	public static HttpURLConnection addCredential(HttpURLConnection conn, AccountVo accountVo) {
		// API keys go in a Basic Authorization header, session credentials in a session-id cookie
		// and API tokens in a Bearer header, each with the credential appended unchanged; any
		// other type leaves the connection untouched.
		if(accountVo.getCredentialType() == AccountVo.CredentialType.API_KEY) {
			conn.setRequestProperty("Authorization", "Basic " + accountVo.getCredential());
			conn.setRequestProperty("User-Agent", "DorsaDex Sign - Package Export & Download Tool - Rest client");
		}else if(accountVo.getCredentialType() == AccountVo.CredentialType.CREDENTIAL) {
			conn.setRequestProperty("Cookie", "ESIGNLIVE_SESSION_ID=" + accountVo.getCredential());
			conn.setRequestProperty("User-Agent", "DorsaDex Sign - Package Export & Download Tool - Rest client");
		}else if(accountVo.getCredentialType() == AccountVo.CredentialType.API_TOKEN) {
			conn.setRequestProperty("Authorization", "Bearer " + accountVo.getCredential());
			conn.setRequestProperty("User-Agent", "DorsaDex Sign - Package Export & Download Tool - Rest client");
		}
		
		return conn;
	}
}
