package com.dorsadex.bulkDownloadTool;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.view.OSSProxyPanel;
import com.dorsadex.bulkDownloadTool.vo.AccountVo;

import java.awt.Container;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import esign.StandInServer;

/** Opens the program's step 1 in a new main window and fills it in the way a user does. */
final class StepOne {

	private StepOne() {
	}

	static StandInServer standIn() throws IOException {
		StandInServer standIn = new StandInServer("stubs/esign/seed.json");
		standIn.start(0);
		return standIn;
	}

	static Container open() throws Exception {
		UserData.ownerCredential = new AccountVo();
		UserData.proxy = null;
		Ui.edt(() -> {
			if (App.mainFrame != null) {
				App.mainFrame.dispose();
			}
			try {
				new App();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return App.mainFrame.getContentPane();
	}

	static OSSProxyPanel proxyPanel() {
		return Ui.find(App.mainFrame.getContentPane(), OSSProxyPanel.class, p -> true);
	}

	/** Opens step 1 and signs in with the method's button text and its one or two fields at the URL given. */
	static Container signIn(String url, String method, String... values) throws Exception {
		Container root = open();
		fill(root, url, method, values);
		return root;
	}

	static void fill(Container root, String url, String method, String... values) throws Exception {
		Ui.edt(() -> {
			Ui.button(root, method).doClick();
			Ui.at(root, JComboBox.class, 232, 277).setSelectedIndex(0);
			Ui.at(root, JTextField.class, 532, 285).setText(url);
			if (values.length == 1) {
				Ui.at(root, JTextField.class, 231, 185).setText(values[0]);
			} else {
				Ui.at(root, JTextField.class, 231, 147).setText(values[0]);
				Ui.at(root, JTextField.class, 231, 218).setText(values[1]);
			}
		});
	}

	/** Presses Test connection and closes the dialog with the title given, returning its message. */
	static String testConnection(Container root, String dialogTitle) throws Exception {
		AbstractButton test = Ui.button(root, "Test connection");
		Ui.edt(() -> test.doClick());
		String message = Ui.close(dialogTitle);
		Ui.waitUntil(() -> test.isEnabled(), 10000);
		return message;
	}
}
