/*
 * The start: runs the app under Robolectric, its host here, on the stand-in reader. It places the
 * cards that -Dreader.card14443a and -Dreader.card15693 name, launches MainActivity, lets the
 * system's part start NFCService, prints what the window holds and saves it as
 * target/app-start.png. Run: mvn -B test -Dtest=AppStart -Dreader.card14443a=UID -Dreader.card15693=UID
 */
package com.example.nfcdemo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.example.nfc.host.SystemPart;
import com.example.nfc.reader.StandInReader;
import com.example.nfc.service.NFCService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws IOException {
		StandInReader.reset();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SystemPart.idleUntil(StandInReader::isPowered, 3000);
		System.out.println("cards in the field: 14443A " + System.getProperty("reader.card14443a", "none")
				+ ", 15693 " + System.getProperty("reader.card15693", "none"));
		System.out.println("NFCService: " + (SystemPart.service(NFCService.class) != null ? "up" : "down")
				+ ", port 13 " + (StandInReader.isOpen() ? "open" : "closed")
				+ ", reader " + (StandInReader.isPowered() ? "powered" : "off"));
		System.out.println("title: " + text(main.getWindow().findViewById(R.id.textView_tip))
				+ " [" + text(main.getWindow().findViewById(R.id.button_clear_data)) + "]");
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("tab: " + text(tabs.getChildTabViewAt(i).findViewById(R.id.textView_tabtitle)));
		}
		Activity screen = main.getCurrentActivity();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		printFields(screen.getWindow().getDecorView());

		View window = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/app-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window saved as target/app-start.png");
		SystemPart.shutDown();
		StandInReader.reset();
	}

	private static void printFields(View view) {
		if (view instanceof TextView && view.getId() != View.NO_ID) {
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + text(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printFields(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
