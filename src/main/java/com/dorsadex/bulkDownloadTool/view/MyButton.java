/*
 * Button whose caption comes from UserData.mybundle by key, wrapped in html tags so Swing renders
 * it as HTML.
 */
package com.dorsadex.bulkDownloadTool.view;

import com.dorsadex.bulkDownloadTool.data.UserData;

import javax.swing.JButton;

@SuppressWarnings("serial")
public class MyButton extends JButton{
	
	private String localeKey;
	public boolean canLocalized = true;
	
	public MyButton(String key) {
		super();
		this.localeKey = key;
		this.setText();
	}
	
	/**
	 * Call again after the bundle changes; does nothing when canLocalized is false.
	 */
	public void setText() {
		if(canLocalized) {
			super.setText("<html>"+UserData.mybundle.getString(this.localeKey)+"</html>");
		}
	}

}
