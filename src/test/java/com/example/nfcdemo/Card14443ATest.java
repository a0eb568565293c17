package com.example.nfcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.example.nfc.reader.StandInReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class Card14443ATest extends AppTestBase {

	private Activity getUid() {
		Activity screen = main.getCurrentActivity();
		screen.findViewById(R.id.button_get_uid).performClick();
		assertTrue(waitFor(() -> UID_14443A.equals(text(screen, R.id.edit_14443a_card_id))));
		// Waits for cmdCode to return to 0, so that the next click starts on an idle service.
		waitForService();
		return screen;
	}

	private void authenticate(Activity screen, String toast) {
		screen.findViewById(R.id.button_14443a_authentication).performClick();
		assertTrue(waitForToast(toast));
	}

	@Test
	public void getUidShowsTheCardAndEnablesItsCommands() {
		Activity screen = main.getCurrentActivity();
		// The commands stay gray until a UID has been read.
		assertEquals(gray(), color(screen, R.id.button_14443a_authentication));
		getUid();
		assertEquals(black(), color(screen, R.id.button_14443a_authentication));
		assertEquals(black(), color(screen, R.id.button_14443a_read_data));
		assertEquals(black(), color(screen, R.id.button_14443a_write_card));
	}

	@Test
	public void homeKeyGetsTheUid() {
		Activity screen = main.getCurrentActivity();
		// The home key is handled like the Get UID button.
		screen.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		assertTrue(waitFor(() -> UID_14443A.equals(text(screen, R.id.edit_14443a_card_id))));
	}

	@Test
	public void pausingAndResumingLeavesOneReceiverForResults() {
		// Two pause and resume cycles. If a result receiver stayed registered per resume, one
		// authentication would raise more than the single toast checked below.
		controller.pause().resume().pause().resume();
		Activity screen = getUid();
		int shown = ShadowToast.shownToastCount();
		authenticate(screen, "认证成功");
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void noCardLeavesTheUidEmptyAndCommandsGray() {
		StandInReader.place14443a(null);
		Activity screen = main.getCurrentActivity();
		screen.findViewById(R.id.button_get_uid).performClick();
		// With no card, the field stays empty, so the test cannot wait on it. It waits instead for
		// a broadcast whose result extra is FF.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> "FF".equals(intent.getStringExtra("result")))));
		waitForService();
		assertEquals("", text(screen, R.id.edit_14443a_card_id));
		assertEquals(gray(), color(screen, R.id.button_14443a_authentication));
	}

	@Test
	public void pickersSetSectorAndBlock() {
		Activity screen = main.getCurrentActivity();
		screen.findViewById(R.id.button_14443a_sector).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(15);
		// The sector picker shows its item 15 as "15".
		assertEquals("15", text(screen, R.id.button_14443a_sector));
		screen.findViewById(R.id.button_14443a_block).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Block numbers are shown as two digits, so item 2 shows as "02".
		assertEquals("02", text(screen, R.id.button_14443a_block));
	}

	@Test
	public void authenticatesWithKeyBAndRefusesAWrongKey() {
		Activity screen = getUid();
		screen.findViewById(R.id.radio_password_b).performClick();
		authenticate(screen, "认证成功");
		setText(screen, R.id.edit_password, "A0A1A2A3A4A5");
		authenticate(screen, "认证失败");
	}

	@Test
	public void readsTheAuthenticatedBlockAndRefusesAnotherSector() {
		Activity screen = getUid();
		setText(screen, R.id.button_14443a_sector, "00");
		authenticate(screen, "认证成功");
		screen.findViewById(R.id.button_14443a_read_data).performClick();
		assertTrue(waitForToast("读数据成功"));
		assertEquals(UID_14443A + "04" + "0000000000000000000000",
				text(screen, R.id.edit_14443a_read_data));
		setText(screen, R.id.button_14443a_sector, "01");
		screen.findViewById(R.id.button_14443a_read_data).performClick();
		assertTrue(waitForToast("读数据失败"));
	}

	@Test
	public void writesABlockThatReadsBack() {
		Activity screen = getUid();
		authenticate(screen, "认证成功");
		String data = "00112233445566778899AABBCCDDEEFF";
		setText(screen, R.id.edit_14443a_write_data, data);
		screen.findViewById(R.id.button_14443a_write_card).performClick();
		assertTrue(waitForToast("写数据成功"));
		screen.findViewById(R.id.button_14443a_read_data).performClick();
		// The read-back uses the same sector and block, so it shows the 16 bytes just written.
		assertTrue(waitFor(() -> data.equals(text(screen, R.id.edit_14443a_read_data))));
	}

	@Test
	public void writeRefusesInputThatIsNot32HexDigits() {
		Activity screen = getUid();
		assertWriteRefused(screen, R.id.edit_14443a_write_data, R.id.button_14443a_write_card,
				"请输入正确32位十六进制数据", "00112233", "00112233445566778899AABBCCDDEEGG");
	}
}
