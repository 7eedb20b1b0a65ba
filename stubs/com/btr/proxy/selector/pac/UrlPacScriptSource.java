/*
 * Stand-in for the PAC script source of the unserved com.btr proxy-vole library: it hands the
 * work on to the served proxy-vole class of the same name.
 */
package com.btr.proxy.selector.pac;

public class UrlPacScriptSource extends com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource {

	public UrlPacScriptSource(String url) {
		super(url);
	}
}
