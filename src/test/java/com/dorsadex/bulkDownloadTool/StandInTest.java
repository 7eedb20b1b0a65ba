package com.dorsadex.bulkDownloadTool;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import esign.StandInServer;

/** Runs the test class against one stand-in service on a free port. */
abstract class StandInTest {

	static StandInServer standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = StepOne.standIn();
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}
}
