package com.example.nfcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.nfc.host.SystemPart;
import com.example.nfc.reader.StandInReader;
import com.example.nfc.service.NFCService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Launches MainActivity on the stand-in reader, with one card of each kind in the field. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String UID_14443A = "A1B2C3D4";
	static final String UID_15693 = "E0040100A1B2C3D4";

	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void launch() {
		StandInReader.reset();
		StandInReader.place14443a(UID_14443A);
		StandInReader.place15693(UID_15693);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		assertTrue(waitFor(StandInReader::isPowered));
	}

	@After
	public void stop() {
		// Services persist in SystemPart's static map, so they must be destroyed here or the next
		// test would reuse them.
		SystemPart.shutDown();
		StandInReader.reset();
	}

	Activity tab(int index) {
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(index);
		// The tab host is embedded in the activity group, so the shown tab's screen is the group's
		// current activity.
		return main.getCurrentActivity();
	}

	static boolean waitFor(BooleanSupplier done) {
		return SystemPart.idleUntil(done, 3000);
	}

	/** Waits until the service has worked through its command chain. */
	static void waitForService() {
		// Reads the service's private cmdCode field by reflection and takes 0 as "no command left
		// in the chain".
		assertTrue(waitFor(() -> (int) ReflectionHelpers.getField(SystemPart.service(NFCService.class), "cmdCode") == 0));
	}

	static boolean waitForToast(String text) {
		return waitFor(() -> ShadowToast.showedToast(text));
	}

	/**
	 * Types each input into field and clicks button: the toast shows each time, and nothing goes to
	 * the service, so nothing reaches the reader.
	 */
	static void assertWriteRefused(Activity screen, int field, int button, String toast, String... inputs) {
		for (String input : inputs) {
			int shown = ShadowToast.shownToastCount();
			setText(screen, field, input);
			screen.findViewById(button).performClick();
			// SystemPart consumes started intents as it dispatches them, so an empty queue here
			// means the click started no service.
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
			// Exactly one new toast per input, whose text is checked on the next line.
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void setText(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static int color(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getCurrentTextColor();
	}

	static int black() {
		return RuntimeEnvironment.getApplication().getColor(R.color.black);
	}

	static int gray() {
		return RuntimeEnvironment.getApplication().getColor(R.color.gray);
	}
}
