/*
 * Checks the rules that signing in depends on: who counts as a manager, how an email sign-in turns
 * into an API key, and when testConnection switches the download mode. The services are called
 * directly, with no UI, against the shared StandInServer. The results are read from the returned
 * values and from UserData.
 */
package com.dorsadex.bulkDownloadTool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.service.EndpointService;
import com.dorsadex.bulkDownloadTool.service.SenderService;
import com.dorsadex.bulkDownloadTool.vo.AccountVo;
import com.dorsadex.communitytoolkit.vo.SenderVo;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that signing in rests on, through the services against the stand-in. */
class SignInRulesTest extends StandInTest {

	@BeforeAll
	static void pointAtStandIn() throws Exception {
		// The trailing slash gives the base URL the form setUrl receives in the other tests.
		UserData.setUrl(standIn.url() + "/");
		UserData.proxy = null;
	}

	/**
	 * Builds an API-key account and lets injectAccountVo complete it from the server.
	 */
	private static AccountVo apiKey(String key) throws Exception {
		AccountVo accountVo = new AccountVo();
		accountVo.setApiKey(key);
		return SenderService.getInstance().injectAccountVo(accountVo);
	}

	/**
	 * Builds an email and password account; injectAccountVo may change its credential type, as the
	 * email test shows.
	 */
	private static AccountVo credentials(String email, String password) throws Exception {
		AccountVo accountVo = new AccountVo();
		accountVo.setCredentialType(AccountVo.CredentialType.CREDENTIAL);
		accountVo.setUsername(email);
		accountVo.setPassword(password);
		return SenderService.getInstance().injectAccountVo(accountVo);
	}

	/**
	 * Without roles and permissions the user's type decides, and with them both permissions are
	 * needed. A manager sees all 4 senders, while anyone else sees only themselves. isManager is
	 * reset by each load, so the unordered Map.of iteration does not matter.
	 */
	@Test
	void managerComesFromTheTypeWithoutRolesAndFromBothPermissionsWithThem() throws Exception {
		Map<String, Boolean> expected = Map.of("acme-owner-key", false, "acme-manager-key", true, "globex-owner-key", true,
				"globex-manager-key", true, "globex-sender-key", false);
		for (Map.Entry<String, Boolean> user : expected.entrySet()) {
			Map<String, SenderVo> senders = SenderService.getInstance().loadAllSendersByLoginVo(apiKey(user.getKey()));
			assertEquals(user.getValue(), UserData.isManager, user.getKey());
			assertEquals(user.getValue() ? 4 : 1, senders.size(), user.getKey());
		}
		// With roles and permissions the role names, default ones renamed, stand for the type.
		assertEquals("Sender", SenderService.getInstance().loadAllSendersByLoginVo(apiKey("globex-sender-key"))
				.get("globex-sender").getRole());
	}

	@Test
	void emailSignInTradesTheSessionForTheApiKeyAndKeepsTheSessionWithoutOne() throws Exception {
		// A user who has an API key gets it in place of the session, and the type becomes API_KEY.
		AccountVo withKey = credentials("sam@acme.test", "sam-pass");
		assertEquals(AccountVo.CredentialType.API_KEY, withKey.getCredentialType());
		assertEquals("acme-sender-key", withKey.getCredential());

		// A user with no key stays on CREDENTIAL with a null API key.
		AccountVo withoutKey = credentials("nia@globex.test", "nia-pass");
		assertEquals(AccountVo.CredentialType.CREDENTIAL, withoutKey.getCredentialType());
		assertNull(withoutKey.getApiKey());
		// The session cookie still signs every later call in.
		assertTrue(SenderService.getInstance().loadAllSendersByLoginVo(withoutKey).containsKey("globex-nokey"));
	}

	/**
	 * The first owner key sets download mode 2 and leaves sendersCredential as the same map
	 * object, so no senders were loaded. The second key sets mode 1 and fills the map with its
	 * senders.
	 */
	@Test
	void twoThousandSendersSwitchToModeTwoWithoutLoadingThem() throws Exception {
		Map<String, SenderVo> earlier = new HashMap<>();
		UserData.sendersCredential = earlier;
		UserData.ownerCredential = new AccountVo();
		UserData.ownerCredential.setApiKey("initech-owner-key");
		EndpointService.getInstance().testConnection();
		assertEquals(2, UserData.downloadMode);
		assertSame(earlier, UserData.sendersCredential);

		UserData.ownerCredential = new AccountVo();
		UserData.ownerCredential.setApiKey("acme-owner-key");
		EndpointService.getInstance().testConnection();
		assertEquals(1, UserData.downloadMode);
		assertTrue(UserData.sendersCredential.containsKey("acme-owner"));
	}
}
