package com.example.nfcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startOpensTitleAndTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.getWindow().findViewById(R.id.textView_tip));
		assertNotNull(main.getWindow().findViewById(R.id.button_clear_data));
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("14443A", ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.textView_tabtitle)).getText());
		assertEquals("15693", ((TextView) tabs.getChildTabViewAt(1).findViewById(R.id.textView_tabtitle)).getText());
		assertTrue(main.getCurrentActivity() instanceof Card14443A);
		assertNotNull(main.getCurrentActivity().findViewById(R.id.button_get_uid));
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		assertTrue(main.getCurrentActivity() instanceof Card15693);
		assertNotNull(main.getCurrentActivity().findViewById(R.id.button_15693_config));
	}
}
