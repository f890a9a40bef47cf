/*
 * Checks LogUtil's level filter by logging one message at debug, info and error under the tag
 * "lvl". It reads back what Robolectric's ShadowLog captured at each threshold.
 */
package com.zenravio.sdk.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

	/**
	 * Clears captured logs first, so each call sees only its own three messages. The finally block
	 * restores the static level to debug even if a log call throws.
	 */
	private List<String> printed(int level) {
		ShadowLog.clear();
		LogUtil.setLogLevel(level);
		try {
			LogUtil.debug("lvl", "debug");
			LogUtil.info("lvl", "info");
			LogUtil.error("lvl", "error");
		} finally {
			LogUtil.setLogLevel(LogUtil.LEVEL_DEBUG);
		}
		List<String> msgs = new ArrayList<String>();
		// Messages come back in logging order, so the expected lists are ordered from least to
		// most severe.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lvl")) {
			msgs.add(item.msg);
		}
		return msgs;
	}

	@Test
	public void eachLevelPrintsItselfAndWhatIsMoreSevere() {
		assertEquals(List.of("debug", "info", "error"), printed(LogUtil.LEVEL_DEBUG));
		assertEquals(List.of("info", "error"), printed(LogUtil.LEVEL_INFO));
		assertEquals(List.of("error"), printed(LogUtil.LEVEL_ERROR));
	}
}
