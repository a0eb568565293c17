package com.example.nfcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;

import com.example.nfc.host.SystemPart;
import com.example.nfc.reader.StandInReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class Card15693Test extends AppTestBase {

	private Activity config() {
		Activity screen = tab(1);
		screen.findViewById(R.id.button_15693_config).performClick();
		// Waits for the service chain to finish, since inventory is enabled only once config has
		// been answered.
		waitForService();
		return screen;
	}

	private Activity inventory() {
		Activity screen = config();
		screen.findViewById(R.id.button_15693_inventory).performClick();
		assertTrue(waitForToast("寻卡成功"));
		return screen;
	}

	private Activity systemInfo() {
		Activity screen = inventory();
		screen.findViewById(R.id.button_15693_getsysInfo).performClick();
		// The block count field is empty until the system info reply arrives.
		assertTrue(waitFor(() -> !text(screen, R.id.edit_15693_blocks).isEmpty()));
		return screen;
	}

	@Test
	public void configEnablesInventory() {
		Activity screen = tab(1);
		assertEquals(gray(), color(screen, R.id.button_15693_inventory));
		config();
		assertEquals(black(), color(screen, R.id.button_15693_inventory));
	}

	@Test
	public void inventoryShowsTheUid() {
		Activity screen = inventory();
		assertEquals(UID_15693, text(screen, R.id.edit_15693_uid));
		assertEquals(black(), color(screen, R.id.button_15693_getsysInfo));
	}

	@Test
	public void inventoryWithNoCardLeavesTheUidEmpty() {
		StandInReader.place15693(null);
		Activity screen = config();
		screen.findViewById(R.id.button_15693_inventory).performClick();
		SystemPart.idleFor(500);
		assertEquals("", text(screen, R.id.edit_15693_uid));
		assertEquals(gray(), color(screen, R.id.button_15693_getsysInfo));
	}

	@Test
	public void systemInfoShowsBlocksAndFillsTheBlockPicker() {
		Activity screen = systemInfo();
		assertEquals("1C", text(screen, R.id.edit_15693_blocks));
		assertEquals("04", text(screen, R.id.edit_15693_blockLength));
		assertEquals(black(), color(screen, R.id.button_15693_read));
		assertEquals(black(), color(screen, R.id.button_15693_write));
		assertEquals(black(), color(screen, R.id.button_15693_block));
		screen.findViewById(R.id.button_15693_block).performClick();
		ListAdapter blocks = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		// 0x1C = 28 blocks, listed "00" to "1b" in lower-case two-digit hex.
		assertEquals(28, blocks.getCount());
		assertEquals("00", blocks.getItem(0).toString());
		assertEquals("1b", blocks.getItem(27).toString());
	}

	@Test
	public void readShowsTheBlock() {
		Activity screen = systemInfo();
		screen.findViewById(R.id.button_15693_read).performClick();
		assertTrue(waitForToast("读块成功"));
		assertEquals("00000000", text(screen, R.id.edit_15693_read));
	}

	@Test
	public void writesABlockThatReadsBack() {
		Activity screen = systemInfo();
		screen.findViewById(R.id.button_15693_block).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
		// Item 10 shows as "0a", in the picker's lower-case hex.
		assertEquals("0a", text(screen, R.id.button_15693_block));
		setText(screen, R.id.edit_15693_write, "DEADBEEF");
		screen.findViewById(R.id.button_15693_write).performClick();
		assertTrue(waitForToast("写块成功"));
		screen.findViewById(R.id.button_15693_read).performClick();
		assertTrue(waitFor(() -> "DEADBEEF".equals(text(screen, R.id.edit_15693_read))));
	}

	@Test
	public void writeRefusesInputThatIsNot8HexDigits() {
		Activity screen = systemInfo();
		assertWriteRefused(screen, R.id.edit_15693_write, R.id.button_15693_write,
				"请输入8位正确的十六进制数值", "DEADBEE", "DEADBEEG");
	}
}
