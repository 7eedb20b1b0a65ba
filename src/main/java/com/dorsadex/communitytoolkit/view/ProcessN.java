/*
 * Base for later screens, holding a root panel, scroll pane, inner panel and error message; its
 * constructor calls the subclass initialize, which runs before the subclass's own field
 * initializers.
 */
package com.dorsadex.communitytoolkit.view;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class ProcessN {
	protected JPanel frame;
	protected JScrollPane scrollPane;
	protected JPanel panel;
	
	
	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	public JPanel getPanel() {
		return panel;
	}

	protected String errorMsg;

	public String getErrorMsg() {
		return errorMsg;
	}

	public ProcessN() {
		initialize();
	}	
	
	public JPanel getFrame() {
		return frame;
	}
	
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	protected abstract void initialize();
	
}
