/*
 * Stand-in for the PAC proxy selector of the unserved com.btr proxy-vole library: it hands the
 * work on to the served proxy-vole class of the same name.
 */
package com.btr.proxy.selector.pac;

public class PacProxySelector extends com.github.markusbernhardt.proxy.selector.pac.PacProxySelector {

	public PacProxySelector(UrlPacScriptSource source) {
		super(source);
	}
}
