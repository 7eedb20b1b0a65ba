/*
 * Checks how step two loads packages for a sender, a manager and an account in the second download
 * mode, through the UI against the shared StandInServer. Each test opens step two, sets a range
 * and a save folder, and loads; the results are read from UserData.
 */
package com.dorsadex.bulkDownloadTool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.view.ToggleSwitch;
import com.dorsadex.bulkDownloadTool.vo.PackageVo;

import java.awt.Container;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/** Loading packages in step 2, through Process2 and the services against the stand-in. */
class LoadTest extends StandInTest {

	/**
	 * The eight packages that the regular sender key loads for 2024 with no filter.
	 */
	private static final Set<String> SAM_2024 = Set.of("acme-lease", "acme-nda", "acme-offer", "acme-draft", "acme-declined",
			"acme-expired", "acme-archived", "acme-trashed");


	/**
	 * Midnight of 2024-01-01 in GMT+09:00 is 2023-12-31T15:00:00Z, so the zone chosen in the combo
	 * shifts the range start that is sent.
	 */
	@Test
	void aSenderLoadsItsPackagesOfTheRangeReadInTheChosenZone() throws Exception {
		Container root = StepTwo.open(standIn, "acme-sender-key");
		@SuppressWarnings("unchecked")
		JComboBox<String> zones = Ui.find(root, JComboBox.class, c -> c.getItemCount() > 0 && "(GMT 0:00) GMT".equals(c.getItemAt(0)));
		Ui.edt(() -> zones.setSelectedItem("(GMT +09:00) Tokyo"));
		StepTwo.dates(root, 2024, 1, 1, 2024, 12, 31);
		UserData.folderPath = System.getProperty("java.io.tmpdir");
		String report = StepTwo.load(root, true);

		assertEquals("2023-12-31T15:00:00Z", UserData.fromDate);
		assertEquals(SAM_2024, UserData.filteredPackages.keySet());
		assertTrue(report.contains("Sender ID: acme-sender") && report.contains("Completed packages: 2;"), report);
		// Rows are numbered from 1 in list order.
		List<Integer> numbers = UserData.filteredPackages.values().stream().map(PackageVo::getIndex).collect(Collectors.toList());
		// Numbered 1 to 8, in the order filteredPackages iterates.
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), numbers);
		StepTwo.row(root, "acme-lease");
		assertTrue(Ui.button(root, "Download selected packages").isEnabled());
	}

	@Test
	void excludingSignerPackagesDropsThoseTheSenderOnlySigns() throws Exception {
		Container root = StepTwo.open(standIn, "acme-sender-key");
		// Turns on the switch whose label is checked next. The lease package, which the sender
		// only signs, then drops out, leaving 7.
		StepTwo.flip(root, 25, 55);
		assertTrue(Ui.all(root, javax.swing.JLabel.class).stream()
				.anyMatch(l -> "Exclude packages where the sender only signs".equals(l.getText())));
		StepTwo.dates(root, 2024, 1, 1, 2024, 12, 31);
		UserData.folderPath = System.getProperty("java.io.tmpdir");
		StepTwo.load(root, true);
		assertFalse(UserData.allPackages.containsKey("acme-lease"));
		assertEquals(SAM_2024.size() - 1, UserData.allPackages.size());
	}

	/**
	 * Requests go through a RecordingProxy so the test can see which summary queries a manager
	 * sends.
	 */
	@Test
	void aManagerAsksOnlyForTheStatusesTheUsageReportCounts() throws Exception {
		RecordingProxy proxy = new RecordingProxy();
		try {
			Container stepOne = StepOne.signIn(standIn.url(), "With API key", "acme-manager-key");
			Ui.edt(() -> {
				StepOne.proxyPanel().rdbtnProxyHost.doClick();
				StepOne.proxyPanel().proxyAddress.setText("127.0.0.1");
				StepOne.proxyPanel().proxyPort.setText(String.valueOf(proxy.port()));
			});
			Container root = StepTwo.next(stepOne);
			StepTwo.dates(root, 2024, 1, 1, 2024, 12, 31);
			UserData.folderPath = System.getProperty("java.io.tmpdir");
			// Requests made while signing in are dropped, so only the load is counted.
			proxy.requests.clear();
			StepTwo.load(root, true);

			// Keeps the one-item summary queries and rewrites each as "sender status":
			// "...status=completed&senderId=x" becomes "x completed". Sorting makes the list
			// independent of request order.
			List<String> asked = proxy.requests.stream().filter(r -> r.contains("transaction-summary?from=1&to=1&"))
					.map(r -> r.replaceAll(".*status=(\\w+)&senderId=(.*)", "$2 $1")).sorted().collect(Collectors.toList());
			// The locked sender has only an expired package, which the draft query brings.
			assertEquals(List.of("acme-locked draft", "acme-manager completed", "acme-owner completed", "acme-owner sent",
					"acme-sender archived", "acme-sender completed", "acme-sender draft", "acme-sender sent", "acme-sender trashed"), asked);
			// The usage report is fetched first; the status queries that follow are the ones it
			// counts.
			assertTrue(proxy.requests.get(0).contains("/reports/usage?"), proxy.requests.get(0));
			assertEquals(11, UserData.allPackages.size());
			assertTrue(UserData.allPackages.containsKey("acme-locked-expired"));
		} finally {
			proxy.stop();
			// Cleared so later tests connect directly and not through a stopped proxy.
			UserData.proxy = null;
		}
	}

	@Test
	void twoThousandSendersLoadTheSummaryWithTheModeOneSwitchesHidden() throws Exception {
		Container root = StepTwo.open(standIn, "initech-owner-key");
		List<ToggleSwitch> shown = Ui.all(root, ToggleSwitch.class).stream().filter(t -> t.isVisible()).collect(Collectors.toList());
		// Export, audit trail and signed documents stay; signer, attachment and flatten go (the name one starts hidden).
		assertEquals(3, shown.size());
		StepTwo.dates(root, 2024, 1, 1, 2024, 12, 31);
		UserData.folderPath = System.getProperty("java.io.tmpdir");
		StepTwo.load(root, false);
		// Loading with false still fills the table from the summary, with the three packages of
		// that account.
		assertEquals(Set.of("initech-report", "initech-stapler", "initech-draft"), UserData.filteredPackages.keySet());
	}

	@Test
	void emptyDatesAskForARangeFirst() throws Exception {
		Container root = StepTwo.open(standIn, "acme-sender-key");
		Ui.edt(() -> Ui.button(root, "Load packages").doClick());
		// No dates are set in this test, so Load stops with this message.
		assertEquals("Please select a date range first.", Ui.close("Oops..."));
	}
}
