/*
 * Runs step 1 of the program end to end against the local e-signature server held in the inherited
 * standIn field. Each test opens a fresh main window through StepOne, signs in by one of the three
 * methods, presses Test connection and checks the dialog's text, the Next button and the static
 * UserData fields the sign-in fills. StepOne.open resets only the owner credential and proxy and
 * replaces the window, so each test starts with signIn and must not lean on UserData left by
 * another test.
 */
package com.dorsadex.bulkDownloadTool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.view.OSSProxyPanel;
import com.dorsadex.bulkDownloadTool.view.ToggleSwitch;
import com.dorsadex.bulkDownloadTool.vo.AccountVo;
import com.dorsadex.bulkDownloadTool.vo.TimezoneVo;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Step 1's jobs against the stand-in service, through App and Process1. */
class StepOneTest extends StandInTest {

	/**
	 * Titles of the dialogs that testConnection waits for and closes; a wrong title leaves
	 * Ui.dialog polling for 60 seconds before it fails with "timed out".
	 */
	private static final String SUCCESS = "Connection test succeeded";
	private static final String FAILURE = "Connection test failed";


	/**
	 * Next is looked up by its visible text on each call, so this reads the button of the window
	 * shown now.
	 */
	private static boolean nextEnabled(Container root) {
		return Ui.button(root, "Next").isEnabled();
	}

	@Test
	void apiKeyOfARegularSenderLoadsThatSenderAndTheServerTimezones() throws Exception {
		// With one value, StepOne.fill types it into the single field at (231, 185).
		Container root = StepOne.signIn(standIn.url(), "With API key", "acme-sender-key");
		assertEquals("Your credentials are valid.", StepOne.testConnection(root, SUCCESS));
		assertTrue(nextEnabled(root));
		assertEquals(Set.of("acme-sender"), UserData.sendersCredential.keySet());
		assertFalse(UserData.isManager);
		assertEquals(1, UserData.downloadMode);
		// The unknown zone is dropped and the retired Saskatchewan id still resolves.
		assertEquals(List.of("(GMT 0:00) GMT", "(GMT -05:00) Eastern Time", "(GMT +01:00) Paris", "(GMT +09:00) Tokyo",
				"(GMT -05:00) EST", "(GMT -06:00) Saskatchewan"),
				UserData.allTimezones.stream().map(TimezoneVo::getLabel).collect(Collectors.toList()));
	}

	@Test
	void emailAndPasswordOfAManagerLoadsEverySender() throws Exception {
		// With two values, StepOne.fill types them into the fields at (231, 147) and (231, 218).
		Container root = StepOne.signIn(standIn.url(), "With credentials", "mark@acme.test", "mark-pass");
		StepOne.testConnection(root, SUCCESS);
		assertTrue(nextEnabled(root));
		assertTrue(UserData.isManager);
		assertEquals(Set.of("acme-owner", "acme-manager", "acme-sender", "acme-locked"), UserData.sendersCredential.keySet());
		assertTrue(UserData.sendersCredential.get("acme-locked").getIsLocked());
		// The session was traded for the user's API key.
		assertEquals(AccountVo.CredentialType.API_KEY, UserData.ownerCredential.getCredentialType());
		// The server answers /api/session/apiKey with the signed-in user's apiKey from the seed
		// data.
		assertEquals("acme-manager-key", UserData.ownerCredential.getCredential());
	}

	@Test
	void clientIdAndSecretOfAPermissionManagerLoadsEverySender() throws Exception {
		// The id and secret are traded at /apitoken/clientApp/accessToken for a bearer token,
		// which then authenticates the later calls.
		Container root = StepOne.signIn(standIn.url(), "With API token", "client-globex-manager", "secret-globex-manager");
		StepOne.testConnection(root, SUCCESS);
		assertTrue(nextEnabled(root));
		// The server's /api/session reports the account's rolesAndPermissions feature.
		assertTrue(UserData.roles_and_permisson);
		assertTrue(UserData.isManager);
		assertEquals(4, UserData.sendersCredential.size());
		assertEquals("globex-manager-key", UserData.ownerCredential.getCredential());
	}

	@Test
	void failuresShowTheReasonAndLeaveNextOff() throws Exception {
		String[][] cases = {
				{ standIn.url(), "With API key", "wrong-key", "The credentials given are not valid." },
				{ standIn.url(), "With credentials", "sam@acme.test", "wrong-pass", "Wrong email or password." },
				{ standIn.url(), "With API key", "acme-locked-key", "This account has been locked!" },
				{ "http://127.0.0.1:1/esign", "With API key", "acme-owner-key", "Connection refused" } };
		for (String[] c : cases) {
			Container root = StepOne.signIn(c[0], c[1], java.util.Arrays.copyOfRange(c, 2, c.length - 1));
			String message = StepOne.testConnection(root, FAILURE);
			assertTrue(message.contains(c[c.length - 1]), message);
			assertFalse(nextEnabled(root));
		}
	}

	@Test
	void aManualProxyCarriesTheRequests() throws Exception {
		RecordingProxy proxy = new RecordingProxy();
		// The finally block stops the proxy even when an assertion fails.
		try {
			Container root = StepOne.signIn(standIn.url(), "With API key", "acme-owner-key");
			OSSProxyPanel panel = StepOne.proxyPanel();
			Ui.edt(() -> {
				panel.rdbtnProxyHost.doClick();
				panel.proxyAddress.setText("127.0.0.1");
				panel.proxyPort.setText(String.valueOf(proxy.port()));
			});
			String message = StepOne.testConnection(root, SUCCESS);
			assertTrue(message.contains("Connected through proxy: HTTP @ "), message);
			// A request sent through the proxy carries the absolute URL, hence the "GET " + base
			// URL prefix. The doubled slash is how the tool joins paths, and the server counts it
			// as one.
			assertTrue(proxy.requests.stream().anyMatch(r -> r.startsWith("GET " + standIn.url()) && r.endsWith("/api//session")),
					proxy.requests.toString());
		} finally {
			proxy.stop();
		}
	}

	@Test
	void aPacScriptCarriesTheRequestsUntilNoProxyClearsIt() throws Exception {
		RecordingProxy proxy = new RecordingProxy();
		// Choosing a PAC script can replace the JVM-wide default selector; restoring it in finally
		// keeps later tests from routing through this proxy.
		ProxySelector before = ProxySelector.getDefault();
		try {
			Container root = StepOne.signIn(standIn.url(), "With API key", "acme-owner-key");
			OSSProxyPanel panel = StepOne.proxyPanel();
			Ui.edt(() -> {
				panel.rdbtnProxyAutomaticScript.doClick();
				// The script is fetched from the recording proxy's own port, and the message must
				// then name that port.
				panel.proxyScript.setText("http://127.0.0.1:" + proxy.port() + "/proxy.pac");
			});
			String message = StepOne.testConnection(root, SUCCESS);
			assertTrue(message.contains("Connected through proxy: HTTP @ "), message);
			assertTrue(message.contains(":" + proxy.port()), message);
			assertTrue(proxy.requests.stream().anyMatch(r -> r.endsWith("/api//session")), proxy.requests.toString());

			// Cleared so that the isEmpty check below sees only requests made after No proxy is
			// chosen.
			proxy.requests.clear();
			Ui.edt(() -> panel.rdbtnNoProxy.doClick());
			assertEquals("Your credentials are valid.", StepOne.testConnection(root, SUCCESS));
			assertNull(UserData.proxy);
			assertTrue(proxy.requests.isEmpty(), proxy.requests.toString());
		} finally {
			ProxySelector.setDefault(before);
			proxy.stop();
		}
	}

	@Test
	void logsFillTheChosenFolderWhileSwitchedOn(@TempDir Path folder) throws Exception {
		Container root = StepOne.signIn(standIn.url(), "With API key", "acme-owner-key");
		// invokeLater rather than Ui.edt, because the modal chooser would block invokeAndWait
		// until it closed; Ui.dialog finds it from the test thread instead.
		SwingUtilities.invokeLater(() -> Ui.button(root, "Select log folder").doClick());
		JFileChooser chooser = Ui.all(Ui.dialog("Where to store the log files").getContentPane(), JFileChooser.class).get(0);
		File logs = folder.resolve("logs").toFile();
		Ui.edt(() -> {
			chooser.setSelectedFile(logs);
			chooser.approveSelection();
		});
		ToggleSwitch logSwitch = Ui.all(root, ToggleSwitch.class).get(0);
		// The switch reacts to the MOUSE_RELEASED event dispatched here, the same way StepTwo.flip
		// drives it; this first release turns logging on.
		Ui.edt(() -> logSwitch.dispatchEvent(new MouseEvent(logSwitch, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)));
		StepOne.testConnection(root, SUCCESS);

		// A second release turns logging off, which must drop the file handler and keep later log
		// lines out of the file.
		Ui.edt(() -> logSwitch.dispatchEvent(new MouseEvent(logSwitch, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)));
		assertNull(UserData.fileHandler);
		File[] files = logs.listFiles();
		assertEquals(1, files.length, List.of(files).toString());
		assertTrue(files[0].getName().startsWith("OSS Transaction Export and Download Log - "));
		String log = Files.readString(files[0].toPath());
		assertTrue(log.contains("GET " + standIn.url()) && log.contains("isManager: false"), log);
		// The API key the user typed must not be written to the log.
		assertFalse(log.contains("acme-owner-key"), log);
		UserData.info("after the switch went off");
		assertFalse(Files.readString(files[0].toPath()).contains("after the switch went off"));
	}

	@Test
	void nextOpensStepTwoWithTheServerTimezones() throws Exception {
		Container root = StepOne.signIn(standIn.url(), "With API key", "acme-owner-key");
		StepOne.testConnection(root, SUCCESS);
		Ui.edt(() -> Ui.button(root, "Next").doClick());
		// Step 2's zone list is found by its first item; its six entries match the six labels the
		// first test expects.
		@SuppressWarnings("unchecked")
		JComboBox<String> zones = Ui.find(App.mainFrame.getContentPane(), JComboBox.class,
				c -> c.getItemCount() > 0 && "(GMT 0:00) GMT".equals(c.getItemAt(0)));
		assertEquals(6, zones.getItemCount());
		assertEquals("(GMT -05:00) Eastern Time", zones.getItemAt(1));
	}
}
