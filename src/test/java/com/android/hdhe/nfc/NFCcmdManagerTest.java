package com.android.hdhe.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.example.nfc.reader.StandInReader;
import com.example.nfc.util.AS3911;
import com.example.nfc.util.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NFCcmdManagerTest {
	private static final byte[] UID_14443A = Tools.HexString2Bytes("A1B2C3D4");
	private static final byte[] UID_15693 = Tools.HexString2Bytes("E0040100A1B2C3D4");
	private static final byte[] KEY = Tools.HexString2Bytes("FFFFFFFFFFFF");

	private NFCcmdManager reader;

	@Before
	public void powerOn() {
		StandInReader.reset();
		StandInReader.place14443a("A1B2C3D4");
		StandInReader.place15693("E0040100A1B2C3D4");
		reader = NFCcmdManager.getNFCcmdManager(13, 115200, 0);
		assertTrue(reader.readerPowerOn());
	}

	@After
	public void close() {
		// The manager is looked up again rather than taken from reader, because some tests have
		// already closed reader. reset below then drops any line that is still open.
		NFCcmdManager.getNFCcmdManager(13, 115200, 0).close(13);
		StandInReader.reset();
	}

	@Test
	public void readerConnectsGivesItsVersionAndCloses() {
		assertSame(reader, NFCcmdManager.getNFCcmdManager(13, 115200, 0));
		assertTrue(StandInReader.isPowered());
		assertTrue(reader.connectReader());
		assertEquals("V1.2.07", reader.getVersion());
		assertTrue(reader.readerPowerOff());
		assertFalse(StandInReader.isPowered());
		assertFalse(reader.connectReader());
		reader.close(13);
		assertFalse(StandInReader.isOpen());
		// Once closed, the lookup gives a new manager instead of the old one.
		assertNotSame(reader, NFCcmdManager.getNFCcmdManager(13, 115200, 0));
	}

	@Test
	public void portWithNoReaderGivesNull() {
		reader.close(13);
		// StandInReader.open returns no descriptor for any port other than 13, so no manager is
		// made.
		assertNull(NFCcmdManager.getNFCcmdManager(12, 115200, 0));
	}

	@Test
	public void mifareAuthenticatesReadsAndWrites() {
		assertTrue(reader.init_14443A());
		assertArrayEquals(UID_14443A, reader.inventory_14443A());
		assertTrue(reader.deInit_14443A());
		assertTrue(reader.initMifare14443A());
		assertTrue(reader.authMifare14443A(0, 2, KEY, 4, UID_14443A));
		byte[] data = Tools.HexString2Bytes("00112233445566778899AABBCCDDEEFF");
		assertTrue(reader.writeMifare14443A(9, data));
		assertArrayEquals(data, reader.readMifare14443A(new byte[] {9}));
		assertNull(reader.readMifare14443A(new byte[] {12}));
		assertFalse(reader.authMifare14443A(1, 2, Tools.HexString2Bytes("A0A1A2A3A4A5"), 4, UID_14443A));
		assertNull(reader.readMifare14443A(new byte[] {9}));
	}

	@Test
	public void mifareInitRefusesAReplyItCannotResolve() {
		// two more ready frames wait on the line and come in one read, which is no single reply
		AS3911.powerOn();
		AS3911.powerOn();
		assertFalse(reader.initMifare14443A());
	}

	@Test
	public void noMifareCardGivesNoUid() {
		StandInReader.place14443a(null);
		assertNull(reader.inventory_14443A());
	}

	@Test
	public void iso15693ReadsSystemInfoAndWritesABlock() {
		assertFalse(reader.deinit15693());
		assertFalse(reader.init15693());
		byte[] uid = reader.inventory15693();
		assertArrayEquals(UID_15693, uid);
		assertArrayEquals(new byte[] {0x1C, 4}, reader.getsystemInfo15693(uid));
		byte[] data = Tools.HexString2Bytes("DEADBEEF");
		assertTrue(reader.writeSingleBlock15693(uid, 27, data));
		assertArrayEquals(data, reader.readSingleBlock15693(27, uid));
	}
}
