/*
 * Drives the package table of the second step through its Swing controls against a StandInServer,
 * and checks filtering, row selection, the save-folder prompt, zip downloads, the CSV report,
 * deletion, error display and row width. loadSenderPackages opens the step with one sender key,
 * sets a 2024 date range, points UserData.folderPath at the per-test temp folder and loads. The
 * tests then click buttons and read UserData.filteredPackages and UserData.allPackages to see what
 * the clicks did. The helpers download, filter and export run their clicks on the event thread and
 * return the text of the dialog that follows, and zip reads back a written archive.
 */
package com.dorsadex.bulkDownloadTool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.service.FieldService;
import com.dorsadex.bulkDownloadTool.service.PackageService;
import com.dorsadex.bulkDownloadTool.view.ToggleSwitch;
import com.dorsadex.bulkDownloadTool.vo.CheckComboStore;
import com.dorsadex.bulkDownloadTool.vo.PackageVo;
import com.dorsadex.communitytoolkit.service.RestService;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import esign.StandInServer;

/** What step 2 does with loaded packages, through Process2 and the services against the stand-in. */
class ActionsTest {

	/**
	 * Set up again before each test and stopped after it, so a package deleted in one test is gone
	 * from that server only.
	 */
	private StandInServer standIn;
	/**
	 * The step-two container that every lookup searches; theSaveFolderIsAskedForAfterTheFirstLoad
	 * swaps in a second one it opens itself.
	 */
	private Container root;
	/**
	 * A new directory per test, so counting its files after a download sees only what that test
	 * wrote.
	 */
	@TempDir
	Path folder;

	/** The regular sender's 2024 packages, loaded with the save folder set. */
	@BeforeEach
	void loadSenderPackages() throws Exception {
		standIn = StepOne.standIn();
		root = StepTwo.open(standIn, "acme-sender-key");
		StepTwo.dates(root, 2024, 1, 1, 2024, 12, 31);
		// Downloads and reports are written here, which lets the tests find them under folder.
		UserData.folderPath = folder.toString();
		StepTwo.load(root, true);
	}

	@AfterEach
	void stopStandIn() {
		// Frees the server's port; without this, every test would leave a server running.
		standIn.stop();
	}

	/**
	 * Returns entry name to content, sorted by name, so tests can compare key sets and look for
	 * text markers. ISO-8859-1 turns each byte into one char, so binary entries such as images
	 * still read without decoding errors.
	 */
	private static Map<String, String> zip(File file) throws IOException {
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
			// getNextEntry returns null after the last entry, and readAllBytes reads only to the
			// end of the current entry.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		return entries;
	}

	/**
	 * Returns the message of the "Download packages" dialog, then waits up to 10000 for the button
	 * to be enabled before the next download or assertion runs.
	 */
	private String download() throws Exception {
		Ui.edt(() -> Ui.button(root, "Download selected packages").doClick());
		String message = Ui.close("Download packages");
		Ui.waitUntil(() -> Ui.button(root, "Download selected packages").isEnabled(), 10000);
		return message;
	}

	/**
	 * The field at 825,12 gets the keyword and the one at 825,47 the sender, both in one
	 * event-thread task with the click, so Filter sees both values.
	 */
	private void filter(String keyword, String sender) throws Exception {
		Ui.edt(() -> {
			Ui.at(root, JTextField.class, 825, 12).setText(keyword);
			Ui.at(root, JTextField.class, 825, 47).setText(sender);
			Ui.button(root, "Filter").doClick();
		});
	}

	/**
	 * Keyword "alice" leaves one row, numbered 1; sender "sam" leaves 7 rows without the lease
	 * package; the status item COMPLETED with both text filters cleared leaves 6 rows without the
	 * NDA package.
	 */
	@Test
	void filtersByKeywordSenderAndStatusAndRenumber() throws Exception {
		filter("alice", "");
		Ui.waitUntil(() -> StepTwo.rows(root).size() == 1, 10000);
		// The row text is number, package name and id, separated by runs of spaces.
		assertTrue(StepTwo.rows(root).get(0).matches("1 +Job Offer Alice +acme-offer .*"), StepTwo.rows(root).get(0));

		filter("", "sam");
		Ui.waitUntil(() -> StepTwo.rows(root).size() == 7, 10000);
		assertFalse(UserData.filteredPackages.containsKey("acme-lease"));

		@SuppressWarnings("unchecked")
		JComboBox<CheckComboStore> status = Ui.find(root, JComboBox.class, c -> c.getItemAt(0) instanceof CheckComboStore);
		// The combo is found as the one whose first item is a CheckComboStore; the third item is
		// the one that gets picked.
		Ui.edt(() -> status.setSelectedItem(status.getItemAt(2)));
		assertEquals("COMPLETED", status.getItemAt(2).getId());
		filter("", "");
		Ui.waitUntil(() -> StepTwo.rows(root).size() == 6, 10000);
		assertFalse(UserData.filteredPackages.containsKey("acme-nda"));
		// The six remaining rows are numbered 1 to 6 with no gaps, so numbers are handed out again
		// after each filter and are not kept from the full list.
		assertEquals(Set.of(1, 2, 3, 4, 5, 6), UserData.filteredPackages.values().stream().map(PackageVo::getIndex).collect(Collectors.toSet()));
	}

	/**
	 * One row, then the completed, archived and draft boxes, add packages to the selection.
	 * "Choose all" marks every filtered package, unticks "Choose completed" and ticks the trashed
	 * row's box; a second click clears the whole selection.
	 */
	@Test
	void rowsAreSelectedOneByOneAndByStatus() throws Exception {
		StepTwo.select(root, "acme-offer");
		assertTrue(UserData.filteredPackages.get("acme-offer").isDownload());
		JCheckBox completed = Ui.find(root, JCheckBox.class, b -> "Choose completed".equals(b.getText()));
		Ui.edt(() -> completed.doClick());
		assertEquals(Set.of("acme-offer", "acme-nda", "acme-lease"), selected());
		Ui.edt(() -> Ui.find(root, JCheckBox.class, b -> "Choose archived".equals(b.getText())).doClick());
		Ui.edt(() -> Ui.find(root, JCheckBox.class, b -> "Choose draft".equals(b.getText())).doClick());
		assertEquals(Set.of("acme-offer", "acme-nda", "acme-lease", "acme-archived", "acme-draft"), selected());
		Ui.edt(() -> Ui.find(root, JCheckBox.class, b -> "Choose all".equals(b.getText())).doClick());
		assertEquals(UserData.filteredPackages.keySet(), selected());
		assertFalse(completed.isSelected());
		assertTrue(StepTwo.rowBox(root, "acme-trashed").isSelected());
		Ui.edt(() -> Ui.find(root, JCheckBox.class, b -> "Choose all".equals(b.getText())).doClick());
		assertTrue(selected().isEmpty());
	}

	/**
	 * Reads the download flags in UserData, not the check boxes, so it shows what a download would
	 * act on.
	 */
	private static Set<String> selected() {
		return UserData.filteredPackages.values().stream().filter(PackageVo::isDownload).map(PackageVo::getId).collect(Collectors.toSet());
	}

	/**
	 * Until a folder is approved in the chooser that follows "Packages loaded", Download stays
	 * disabled. Approving a folder that does not exist yet stores its path, creates it and enables
	 * both Download and Export.
	 */
	@Test
	void theSaveFolderIsAskedForAfterTheFirstLoad() throws Exception {
		root = StepTwo.open(standIn, "acme-sender-key");
		StepTwo.dates(root, 2024, 1, 1, 2024, 12, 31);
		// Clicked here instead of through StepTwo.load so this test can answer the chooser itself.
		Ui.edt(() -> Ui.button(root, "Load packages").doClick());
		Ui.close("Packages loaded");
		JFileChooser chooser = Ui.all(Ui.dialog("Where to store the exported files").getContentPane(), JFileChooser.class).get(0);
		assertFalse(Ui.button(root, "Download selected packages").isEnabled());
		Ui.edt(() -> {
			chooser.setSelectedFile(folder.resolve("exports").toFile());
			chooser.approveSelection();
		});
		Ui.waitUntil(() -> Ui.button(root, "Download selected packages").isEnabled(), 10000);
		assertEquals(folder.resolve("exports").toString(), UserData.folderPath);
		assertTrue(folder.resolve("exports").toFile().isDirectory());
		assertTrue(Ui.button(root, "Export report as CSV").isEnabled());
	}

	@Test
	void downloadWritesOneZipEachWithWhatTheSwitchesAskFor() throws Exception {
		StepTwo.select(root, "acme-lease", "acme-nda");
		StepTwo.flip(root, 25, 608);
		assertEquals("<html>2 of 2 packages downloaded successfully.</html>", download());
		assertEquals("√", StepTwo.rowMark(root, "acme-lease"));
		assertEquals("√", StepTwo.rowMark(root, "acme-nda"));
		// Exactly two entries, so the download leaves nothing else in the folder.
		assertEquals(2, folder.toFile().list().length);

		Map<String, String> lease = zip(folder.resolve("Lease Agreement _ acme-lease_with audit trail.zip").toFile());
		assertEquals(Set.of("Lease.pdf", "Appendix A.pdf", "Evidence Summary_acme-lease.pdf",
				"Uploaded Attachments_acme-lease/Driver licence_Sam Sender_licence.png",
				"Uploaded Attachments_acme-lease/Proof of address_Sam Sender.zip"), lease.keySet());
		assertTrue(lease.get("Lease.pdf").contains("Active document"));
		assertTrue(lease.get("Evidence Summary_acme-lease.pdf").contains("(Evidence Summary)"));
		assertTrue(lease.get("Uploaded Attachments_acme-lease/Driver licence_Sam Sender_licence.png").startsWith("Attachment licence.png"));
		// Two uploads that come to the same name both stay.
		assertEquals(Set.of("NDA.pdf", "NDA Annex.pdf", "Evidence Summary_acme-nda.pdf", "Uploaded Attachments_acme-nda/Photo ID_Bea Beta_photo.jpg",
				"Uploaded Attachments_acme-nda/Photo ID_Bea Beta_photo_1.jpg"), zip(folder.resolve("NDA Beta _ acme-nda_with audit trail.zip").toFile()).keySet());
	}

	/**
	 * Each group of flips changes the file name's suffix: "_flattened", then "_flattened_with
	 * audit trail". The third download comes back to the first name, so it rewrites that file with
	 * an empty zip.
	 */
	@Test
	void downloadSwitchesChangeTheNameAndTheContent() throws Exception {
		StepTwo.select(root, "acme-lease");
		// Flattened documents without the audit trail.
		StepTwo.flip(root, 25, 681);
		StepTwo.flip(root, 25, 633);
		download();
		Map<String, String> flattened = zip(folder.resolve("Lease Agreement _ acme-lease_flattened.zip").toFile());
		assertEquals(Set.of("Lease.pdf", "Appendix A.pdf"), flattened.keySet());
		assertTrue(flattened.get("Lease.pdf").contains("Flattened document"));

		// The audit trail alone: the evidence summary is the whole answer.
		StepTwo.flip(root, 25, 633);
		StepTwo.flip(root, 25, 658);
		download();
		Map<String, String> audit = zip(folder.resolve("Lease Agreement _ acme-lease_flattened_with audit trail.zip").toFile());
		assertEquals(Set.of("Evidence Summary_acme-lease.pdf"), audit.keySet());

		// Neither: an empty zip.
		StepTwo.flip(root, 25, 633);
		download();
		assertTrue(zip(folder.resolve("Lease Agreement _ acme-lease_flattened.zip").toFile()).isEmpty());
	}

	/**
	 * With the formula giving both documents the package name, the second becomes "Lease
	 * Agreement_1.pdf". The evidence summary keeps its own name, so the formula does not reach it.
	 */
	@Test
	void documentsNamedAlikeByTheFormulaAreNumbered() throws Exception {
		StepTwo.select(root, "acme-lease");
		UserData.documentNameFormula = "{transaction_name}";
		download();
		assertEquals(Set.of("Lease Agreement.pdf", "Lease Agreement_1.pdf", "Evidence Summary_acme-lease.pdf"),
				zip(folder.resolve("Lease Agreement _ acme-lease_with audit trail.zip").toFile()).keySet());
	}

	/**
	 * Takes the path out of the dialog text with the capture group. If the text does not fit the
	 * pattern, replaceAll returns the whole message and the file read fails.
	 */
	private List<String> export() throws Exception {
		Ui.edt(() -> Ui.button(root, "Export report as CSV").doClick());
		String message = Ui.close("Export report as CSV");
		String path = message.replaceAll("<html>The report was saved to (.*)</html>", "$1");
		return Files.readAllLines(Path.of(path));
	}

	/**
	 * Eight packages plus the header make 9 lines. The header starts with a byte-order mark, every
	 * cell is quoted, and empty lists stay bare empty cells, as the trailing ",,,," shows.
	 */
	@Test
	void theReportHoldsAllLoadedPackagesOrOnlyTheSelectedOnes() throws Exception {
		List<String> all = export();
		assertEquals(9, all.size());
		assertEquals("\uFEFF\"Sender ID\",\"First Name\",\"Last Name\",\"Email\",\"Sender Role\",\"Package ID\",\"Package Name\",\"Status\","
				+ "\"Creation Date\",\"Completed Date\",\"Latest Update Date\",\"Document List\",\"Signer List\",\"Package Attributes\",\"Trashed\"",
				all.get(0));
		assertTrue(all.contains("\"acme-sender\",\"Sam\",\"Sender\",\"sam@acme.test\",\"REGULAR\",\"acme-nda\",\"NDA Beta\",\"COMPLETED\","
				+ "\"2024-02-10T08:00:00Z\",\"2024-02-12T11:00:00Z\",\"2024-02-12T11:00:00Z\",,,,"), all.toString());

		// With one package selected and the switch at 339,608 flipped, the report holds the header
		// and that package only. The file name carries the date range and "_selected".
		StepTwo.select(root, "acme-draft");
		StepTwo.flip(root, 339, 608);
		List<String> selectedOnly = export();
		assertEquals(2, selectedOnly.size());
		assertTrue(selectedOnly.get(1).contains("\"acme-draft\""));
		assertTrue(new File(folder.toFile(), "OSS_Transaction Report_from_2024-01-01_to_2024-12-31_selected.csv").exists());
	}

	/**
	 * Cancel deletes nothing; Confirm then deletes the selected package and reports it under the
	 * "Download packages" title. After a reload, 7 of the 8 packages remain.
	 */
	@Test
	void deleteAfterConfirmOnlyAndTheDeletedAreGoneOnTheNextLoad() throws Exception {
		StepTwo.select(root, "acme-draft");
		// invokeLater rather than Ui.edt leaves this thread free to answer the modal confirm
		// dialog that the click opens.
		SwingUtilities.invokeLater(() -> Ui.button(root, "Delete selected packages").doClick());
		Ui.answer("Delete packages", "Cancel");
		SwingUtilities.invokeLater(() -> Ui.button(root, "Delete selected packages").doClick());
		Ui.answer("Delete packages", "Confirm");
		assertEquals("<html>1 of 1 packages deleted successfully.</html>", Ui.close("Download packages"));
		assertEquals("√", StepTwo.rowMark(root, "acme-draft"));
		StepTwo.load(root, true);
		assertEquals(7, UserData.allPackages.size());
		assertFalse(UserData.allPackages.containsKey("acme-draft"));
	}

	/**
	 * The package is deleted on the server behind the tool's back, so its download fails. The run
	 * reports 1 of 2 and marks the row ×, and the "Error message" button appears and lists "<id> :
	 * <reason>".
	 */
	@Test
	void aPackageThatFailsShowsTheErrorButtonWithTheReason() throws Exception {
		RestService.getInstance().doDelete(UserData.apiUrl + "/packages/acme-offer", UserData.ownerCredential);
		StepTwo.select(root, "acme-offer", "acme-nda");
		assertFalse(Ui.find(root, javax.swing.AbstractButton.class, b -> b.getText().contains("Error message")).isVisible());
		assertEquals("<html>1 of 2 packages downloaded successfully.</html>", download());
		assertEquals("×", StepTwo.rowMark(root, "acme-offer"));
		// The button is made visible after the result dialog, so the test waits for it instead of
		// checking at once.
		Ui.waitUntil(() -> Ui.find(root, javax.swing.AbstractButton.class, b -> b.getText().contains("Error message")).isVisible(), 5000);
		SwingUtilities.invokeLater(() -> Ui.button(root, "Error message").doClick());
		JScrollPane shown = (JScrollPane) Ui.answer("Error message", 0);
		String text = ((JTextArea) shown.getViewport().getView()).getText();
		assertTrue(text.startsWith("acme-offer : ") && text.contains("Package acme-offer not found."), text);
	}

	/**
	 * Making the frame 1430 wide rebuilds the row text as getContent(1430), 30 characters longer
	 * than at the starting width.
	 */
	@Test
	void wideningTheWindowWidensTheRows() throws Exception {
		String before = StepTwo.row(root, "acme-lease").getText();
		Ui.edt(() -> App.mainFrame.setSize(1430, 780));
		Ui.waitUntil(() -> !StepTwo.row(root, "acme-lease").getText().equals(before), 5000);
		String after = StepTwo.row(root, "acme-lease").getText();
		assertEquals(UserData.filteredPackages.get("acme-lease").getContent(1430), after);
		assertEquals(before.length() + 20 + 10, after.length());
	}

	/**
	 * Both features are reached by direct calls, as their controls are hidden here: the
	 * field-export button is not visible and at least one toggle switch is hidden.
	 */
	@Test
	void fieldValuesAndDocumentNameFormulasWorkWhenCalled() throws Exception {
		assertFalse(Ui.find(root, javax.swing.AbstractButton.class, b -> b.getText().contains("Export field values")).isVisible());
		assertTrue(Ui.all(root, ToggleSwitch.class).stream().anyMatch(t -> !t.isVisible()));

		List<String> csv = Files.readAllLines(Path.of(FieldService.getInstance().exportFieldCSV(false, "2024-01-01", "2024-12-31")));
		// Data rows are sorted because their order follows package map order; the header row is
		// left out of the sort.
		List<String> rows = new ArrayList<>(csv.subList(1, csv.size()));
		Collections.sort(rows);
		// Unfilled fields, read from the package or from its field summary, have empty cells.
		assertEquals("\"Transaction ID\",\"Tenant\",\"Monthly rent\",\"Floor\",\"Party\",\"Date\",\"Witness\",\"Scope\",\"Salary\",\"Start date\",\"Total\"",
				sortedHeader(csv.get(0)));
		assertEquals(4, rows.size(), rows.toString());
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("\"acme-nda\"") && r.contains("\"Beta Corp\"") && r.contains("\"Software\"")),
				rows.toString());
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("\"acme-lease\"") && r.contains("\"Sam Sender\",\"2400\",\"3\"")), rows.toString());

		PackageVo lease = UserData.allPackages.get("acme-lease");
		// Known placeholders come from the package JSON and the document at index 1,
		// {fieldname:Tenant} reads that field's value, and {unknown} is left as written.
		assertEquals("Lease Agreement acme-lease - Appendix A (Sam Sender) {unknown}", PackageService.replacePlaceholders(
				"{transaction_name} {transaction_id} - {document_name} ({fieldname:Tenant}) {unknown}", lease.getPackageJSON(),
				lease.getPackageJSON().getJSONArray("documents").getJSONObject(1)));
	}

	/** The header with its field columns in a fixed order, as packages are visited in map order. */
	private static String sortedHeader(String header) {
		List<String> order = List.of("\"Transaction ID\"", "\"Tenant\"", "\"Monthly rent\"", "\"Floor\"", "\"Party\"", "\"Date\"", "\"Witness\"",
				"\"Scope\"", "\"Salary\"", "\"Start date\"", "\"Total\"");
		List<String> columns = new ArrayList<>(List.of(header.split(",")));
		// The header must hold exactly these columns in any order; returning the fixed order lets
		// the test compare it with one string.
		assertEquals(Set.copyOf(order), Set.copyOf(columns));
		return String.join(",", order);
	}
}
