/*
 * Radio button whose caption comes from UserData.mybundle by key, wrapped in html tags so Swing
 * renders it as HTML.
 */
package com.dorsadex.bulkDownloadTool.view;

import com.dorsadex.bulkDownloadTool.data.UserData;

import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class MyRadioButton extends JRadioButton{
	
	private String localeKey;
	
	public MyRadioButton(String localeKey) {
		super();
		this.localeKey = localeKey;
		this.setText();
	}
	
	/**
	 * Unlike the label and button, this always relocalizes; there is no opt-out flag.
	 */
	public void setText() {
		super.setText("<html>"+UserData.mybundle.getString(this.localeKey)+"</html>");
	}

}
