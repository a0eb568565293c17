package com.example.nfcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;
import android.widget.TextView;

import com.example.nfc.host.SystemPart;
import com.example.nfc.reader.StandInReader;
import com.example.nfc.service.NFCService;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startOpensTitleTabsAndReader() {
		// These views are found through the window rather than the content, since they sit in the
		// title area.
		assertNotNull(main.getWindow().findViewById(R.id.textView_tip));
		assertNotNull(main.getWindow().findViewById(R.id.button_clear_data));
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("14443A", ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.textView_tabtitle)).getText());
		assertEquals("15693", ((TextView) tabs.getChildTabViewAt(1).findViewById(R.id.textView_tabtitle)).getText());
		assertTrue(main.getCurrentActivity() instanceof Card14443A);
		assertNotNull(main.getCurrentActivity().findViewById(R.id.button_get_uid));
		// Switching to tab 1 makes the 15693 screen current, so the next line looks up its view.
		assertTrue(tab(1) instanceof Card15693);
		assertNotNull(main.getCurrentActivity().findViewById(R.id.button_15693_config));
		assertNotNull(SystemPart.service(NFCService.class));
		assertTrue(StandInReader.isOpen());
		assertTrue(StandInReader.isPowered());
	}

	@Test
	public void closingTheScreensStopsTheServiceAndReader() {
		tab(1);
		// Once the service stops itself, SystemPart destroys it on the next dispatch, which
		// waitFor runs. The reader is then expected to be powered off and its line closed.
		controller.pause().stop().destroy();
		assertTrue(waitFor(() -> SystemPart.service(NFCService.class) == null));
		assertFalse(StandInReader.isPowered());
		assertFalse(StandInReader.isOpen());
	}
}
