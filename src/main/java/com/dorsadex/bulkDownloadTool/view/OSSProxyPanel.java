/*
 * Swing panel for choosing a proxy mode: none, a manual host and port, or an automatic script
 * address, with optional username and password. The three radio buttons are kept mutually
 * exclusive by their own listeners rather than a ButtonGroup, and each listener shows only the
 * fields its mode needs. The constructor ends by clicking the no-proxy button, so the panel starts
 * in that state, and setLocaleText refreshes every localized caption after a language change.
 */
package com.dorsadex.bulkDownloadTool.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class OSSProxyPanel extends JPanel {
	public JTextField proxyScript;
	public JTextField proxyAddress;
	public JTextField proxyPort;
	
	public JTextField proxy_username;
	public JTextField proxy_pwd;
	
	private MyLabel lblProxyPort;
	private MyLabel lblAutomaticProxyScript;
	private MyLabel lblProxyAddress;
	private MyLabel lblUsernameoptional;
	private MyLabel lblPasswordoptional;
	public MyRadioButton rdbtnNoProxy;
	public MyRadioButton rdbtnProxyHost;
	public MyRadioButton rdbtnProxyAutomaticScript;
	
	public OSSProxyPanel() {
		
		this.setBounds(0, 0, 630, 214);
		// Null layout: every child is placed by the absolute bounds set below, inside the 630 by
		// 214 panel.
		this.setLayout(null);
		
		rdbtnNoProxy = new MyRadioButton("no_proxy");
		rdbtnNoProxy.setBounds(24, 22, 159, 50);
		this.add(rdbtnNoProxy);
		
		rdbtnProxyHost = new MyRadioButton("proxy_manual_setup");
		rdbtnProxyHost.setBounds(185, 22, 243, 50);
		this.add(rdbtnProxyHost);
		
		rdbtnProxyAutomaticScript = new MyRadioButton("proxy_automatic_script");
		rdbtnProxyAutomaticScript.setBounds(430, 22, 200, 50);
		this.add(rdbtnProxyAutomaticScript);
		
		proxyScript = new JTextField();
		proxyScript.setBounds(174, 86, 433, 29);
		this.add(proxyScript);
		proxyScript.setColumns(10);
		
		proxyAddress = new JTextField();
		proxyAddress.setBounds(24, 126, 261, 29);
		this.add(proxyAddress);
		proxyAddress.setColumns(10);
		
		proxyPort = new JTextField();
		proxyPort.setBounds(326, 126, 61, 29);
		this.add(proxyPort);
		proxyPort.setColumns(10);
		
		lblProxyPort = new MyLabel("proxy_port");
		lblProxyPort.setBounds(322, 79, 169, 43);
		this.add(lblProxyPort);
		
		lblAutomaticProxyScript = new MyLabel("script_address");
		// Shares its bounds with the proxy address label; the listeners show at most one of the
		// two.
		lblAutomaticProxyScript.setBounds(24, 79, 169, 43);
		this.add(lblAutomaticProxyScript);
		
		lblProxyAddress = new MyLabel("proxy_address");
		lblProxyAddress.setBounds(24, 79, 169, 43);
		this.add(lblProxyAddress);
		
		
		lblUsernameoptional = new MyLabel("proxy_username");
		lblUsernameoptional.setBounds(24, 175, 159, 14);
		this.add(lblUsernameoptional);
		
		proxy_username = new JTextField();
		proxy_username.setBounds(141, 168, 144, 29);
		this.add(proxy_username);
		proxy_username.setColumns(10);
		
		proxy_pwd = new JTextField();
		proxy_pwd.setColumns(10);
		proxy_pwd.setBounds(463, 168, 144, 29);
		this.add(proxy_pwd);
		
		lblPasswordoptional = new MyLabel("proxy_password");
		lblPasswordoptional.setBounds(336, 175, 165, 14);
		this.add(lblPasswordoptional);
		
		
		// control visibility
		lblProxyAddress.setVisible(false);
		// Everything mode-specific starts hidden; the doClick at the end of the constructor sets
		// the starting state.
		lblAutomaticProxyScript.setVisible(false);
		lblProxyPort.setVisible(false);
		proxyPort.setVisible(false);
		proxyAddress.setVisible(false);
		proxyScript.setVisible(false);
		
		proxy_pwd.setVisible(false);
		proxy_username.setVisible(false);
		
		rdbtnProxyAutomaticScript.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clicking an unselected button selects it before this runs, so this branch clears
				// the other two and shows the script field plus the credential fields.
				if(rdbtnProxyAutomaticScript.isSelected()) {
					rdbtnProxyHost.setSelected(false);
					rdbtnNoProxy.setSelected(false);
					// No-proxy disables itself when chosen, so switching away must re-enable it or
					// it could not be picked again.
					rdbtnNoProxy.setEnabled(true);
					
					lblProxyAddress.setVisible(false);
					lblProxyPort.setVisible(false);
					proxyAddress.setVisible(false);
					proxyPort.setVisible(false);
					lblAutomaticProxyScript.setVisible(true);
					proxyScript.setVisible(true);
					
					lblPasswordoptional.setVisible(true);
					lblUsernameoptional.setVisible(true);
					proxy_username.setVisible(true);
					proxy_pwd.setVisible(true);
					
				} else {
					// A second click on the chosen option keeps it chosen.
					rdbtnProxyAutomaticScript.setSelected(true);
				}
				
			}
		});
		
		rdbtnProxyHost.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(rdbtnProxyHost.isSelected()) {
					rdbtnProxyAutomaticScript.setSelected(false);
					rdbtnNoProxy.setSelected(false);
					rdbtnNoProxy.setEnabled(true);
					
					lblProxyAddress.setVisible(true);
					lblProxyPort.setVisible(true);
					proxyAddress.setVisible(true);
					proxyPort.setVisible(true);
					lblAutomaticProxyScript.setVisible(false);
					proxyScript.setVisible(false);
					
					lblPasswordoptional.setVisible(true);
					lblUsernameoptional.setVisible(true);
					proxy_username.setVisible(true);
					proxy_pwd.setVisible(true);
					
				} else {
					// Without a ButtonGroup a click on the selected button deselects it;
					// reselecting here keeps this mode chosen.
					rdbtnProxyHost.setSelected(true);
				}
				
			}
		});
		
		rdbtnNoProxy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(rdbtnNoProxy.isSelected()) {
					// Disabling the button stops a second click from deselecting it, which is why
					// this listener needs no else branch.
					rdbtnNoProxy.setEnabled(false);
					rdbtnProxyHost.setSelected(false);
					rdbtnProxyAutomaticScript.setSelected(false);
					
					lblProxyAddress.setVisible(false);
					lblProxyPort.setVisible(false);
					proxyAddress.setVisible(false);
					proxyPort.setVisible(false);
					lblAutomaticProxyScript.setVisible(false);
					proxyScript.setVisible(false);
					
					lblPasswordoptional.setVisible(false);
					lblUsernameoptional.setVisible(false);
					proxy_username.setVisible(false);
					proxy_pwd.setVisible(false);
					
				}
				
			}
		});
		
		// Must run after the listeners are added: the button starts unselected, so the click
		// selects it and fires its listener, hiding all mode fields and disabling it.
		rdbtnNoProxy.doClick();
		
	}
	
	/**
	 * Re-reads bundle text for every localized label and radio button; the text fields' contents
	 * are not touched.
	 */
	public void setLocaleText() {
		lblProxyPort.setText();
		lblAutomaticProxyScript.setText();
		lblProxyAddress.setText();
		lblUsernameoptional.setText();
		lblPasswordoptional.setText();
		rdbtnNoProxy.setText();
		rdbtnProxyHost.setText();
		rdbtnProxyAutomaticScript.setText();
	}
	
}
