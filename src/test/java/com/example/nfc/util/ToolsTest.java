/*
 * Checks Tools.checkData and Tools.resolveUID on hand-built hex strings.
 */
package com.example.nfc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ToolsTest {

	/** A reply with a one-byte payload: 9 bytes, 18 hex digits. */
	private static final String FRAME = "02010A010000010008";

	@Test
	public void checkDataTellsAWholeFrameFromMoreAndLess() {
		assertEquals(1, Tools.checkData("01", FRAME));
		assertEquals(-1, Tools.checkData("01", FRAME + "02"));
		assertEquals(0, Tools.checkData("01", FRAME.substring(0, 16)));
		// 0C is 12 payload bytes, so a whole frame is (12 + 8) * 2 = 40 digits: the 18 digits of
		// FRAME plus 22 more.
		assertEquals(1, Tools.checkData("0C", FRAME + "0000000000000000000000"));
	}

	@Test
	public void resolveUidNeedsAWholeSelectReply() {
		// A 12-byte select reply: bytes 7 to 10 give the UID, and the trailing 04 makes it longer
		// than 11 bytes.
		assertEquals("A1B2C3D4", Tools.resolveUID("000400080000" + "00A1B2C3D404"));
		// Only 11 bytes, which is not longer than 11, so no UID is given.
		assertNull(Tools.resolveUID("000400080000" + "00A1B2C3D4"));
	}
}
