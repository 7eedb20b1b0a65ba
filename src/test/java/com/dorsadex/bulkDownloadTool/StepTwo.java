package com.dorsadex.bulkDownloadTool;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.view.ToggleSwitch;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdatepicker.impl.JDatePickerImpl;

import esign.StandInServer;

/** Signs in through step 1, opens step 2 and drives it the way a user does. */
final class StepTwo {

	private StepTwo() {
	}

	/** Step 2 for the user of the API key. */
	static Container open(StandInServer standIn, String apiKey) throws Exception {
		return next(StepOne.signIn(standIn.url(), "With API key", apiKey));
	}

	/** Tests step 1's connection and goes on to step 2, with the first-start switch settings and no save folder yet. */
	static Container next(Container stepOne) throws Exception {
		UserData.download_includeAudit = true;
		UserData.download_includeAttachment = false;
		UserData.download_includeSignedDocument = true;
		UserData.download_active_document = true;
		UserData.export_includeAllStatus = true;
		UserData.load_includeSignerOnly = true;
		UserData.documentNameFormula = "";
		UserData.folderPath = null;
		UserData.timezoneVo = null;
		StepOne.testConnection(stepOne, "Connection test succeeded");
		Ui.edt(() -> Ui.button(stepOne, "Next").doClick());
		Container root = App.mainFrame.getContentPane();
		// Step 2's window settles (one of its own fields takes the focus, not a field of step 1 that
		// still held it) before anything is typed.
		Ui.waitUntil(() -> {
			Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			return owner != null && SwingUtilities.isDescendingFrom(owner, root);
		}, 5000);
		return root;
	}

	/** Sets the two date pickers, as picking the days in their calendars does. */
	static void dates(Container root, int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay) throws Exception {
		Ui.edt(() -> {
			JDatePickerImpl from = Ui.at(root, JDatePickerImpl.class, 59, 10);
			JDatePickerImpl to = Ui.at(root, JDatePickerImpl.class, 257, 10);
			from.getModel().setDate(fromYear, fromMonth - 1, fromDay);
			from.getModel().setSelected(true);
			to.getModel().setDate(toYear, toMonth - 1, toDay);
			to.getModel().setSelected(true);
		});
	}

	/** Presses Load packages; closes the completion report that mode 1 shows and returns it (null in mode 2). */
	static String load(Container root, boolean report) throws Exception {
		AbstractButton load = Ui.button(root, "Load packages");
		Ui.edt(() -> load.doClick());
		String shown = report ? Ui.close("Packages loaded") : null;
		Ui.waitUntil(() -> load.isEnabled(), 60000);
		return shown;
	}

	static void flip(Container root, int x, int y) throws Exception {
		ToggleSwitch toggle = Ui.at(root, ToggleSwitch.class, x, y);
		Ui.edt(() -> toggle.dispatchEvent(new MouseEvent(toggle, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)));
	}

	/** The text of the package's row in the list. */
	static JLabel row(Container root, String packageId) {
		return Ui.find(root, JLabel.class, l -> l.getText() != null && l.getText().contains(" " + packageId + " "));
	}

	/** The texts of the rows the list shows now. */
	static java.util.List<String> rows(Container root) {
		return Ui.all(root, JLabel.class).stream().filter(l -> l.getX() == 60).map(JLabel::getText)
				.collect(java.util.stream.Collectors.toList());
	}

	static JCheckBox rowBox(Container root, String packageId) {
		JLabel row = row(root, packageId);
		return Ui.find(row.getParent(), JCheckBox.class, b -> b.getX() == 6 && b.getY() == row.getY());
	}

	static String rowMark(Container root, String packageId) {
		JLabel row = row(root, packageId);
		return Ui.find(row.getParent(), JLabel.class, l -> l.getX() == 30 && l.getY() == row.getY()).getText();
	}

	static void select(Container root, String... packageIds) throws Exception {
		for (String id : packageIds) {
			JCheckBox box = rowBox(root, id);
			Ui.edt(() -> box.doClick());
		}
	}
}
