/*
 * Main screen that starts NFCService once at launch and shows card screens as tabs, each tab
 * running its own activity inside this group. The 14443A and 15693 tabs get labels built from a
 * shared title layout.
 */
package com.example.nfcdemo;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.nfc.service.NFCService;

public class MainActivity extends ActivityGroup {

	private Button btnConnectMCU;
	private TextView textViewTip;

	private int cmdCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A custom title must be requested before setContentView and filled in with setFeatureInt
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(Integer.MIN_VALUE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_title);

		btnConnectMCU = (Button) findViewById(R.id.button_clear_data);
		textViewTip = (TextView) findViewById(R.id.textView_tip);

		btnConnectMCU.setOnClickListener(new MyClickListner());

		Intent intent = new Intent(MainActivity.this, NFCService.class);
		startService(intent);

		createTabHost();
	}

	private class MyClickListner implements View.OnClickListener {

		@Override
		public void onClick(View v) {

		}
	}

	private void createTabHost() {
		// Each tab inflates its own copy of the title layout, since one view can sit in only one
		// parent.
		View view14443A = LayoutInflater.from(this).inflate(R.layout.tabtitle,
				null);
		TextView textView14443a = (TextView) view14443A
				.findViewById(R.id.textView_tabtitle);
		textView14443a.setText("14443A");

		RelativeLayout view14443b = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.tabtitle, null);
		TextView textView14443b = (TextView) view14443b
				.findViewById(R.id.textView_tabtitle);
		textView14443b.setText("14443B");

		RelativeLayout view15693 = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.tabtitle, null);
		TextView textView15693 = (TextView) view15693
				.findViewById(R.id.textView_tabtitle);
		textView15693.setText("15693");

		TabHost mTabHost = (TabHost) findViewById(R.id.tabhost);
		// Tabs whose content is an Intent need the group's local activity manager, so setup gets
		// it before any tab is added.
		mTabHost.setup(this.getLocalActivityManager());
		mTabHost.getTabWidget();

		// Tabs appear in the order they are added, so 14443A comes first and the 15693 screen
		// second.
		mTabHost.addTab(mTabHost
				.newTabSpec("14443A")
				.setIndicator(view14443A)
				.setContent(new Intent(MainActivity.this, Card14443A.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("15693")
				.setIndicator(view15693)
				.setContent(new Intent(MainActivity.this, Card15693.class)));
	}
}
