package de.evtelin.trackbysms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.evtelin.Host;
import directions.stub.DirectionsServer;

/**
 * The app's start under Robolectric (not part of the plain test run): creates MainActivity as the
 * launcher intent would, lets it run, prints the texts the screen shows and saves a PNG of it.
 * With -Dnumber=... it types that number and taps the track button first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		DirectionsServer directions = DirectionsServer.start(0);
		System.setProperty("directions.url", directions.url());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		String number = System.getProperty("number");
		if (number != null) {
			MainActivity.addNumber4Tracking(number, null);
			main.findViewById(R.id.btTrack).performClick();
			Host.run();
			Thread.sleep(3000);
		}
		Host.run();
		View root = main.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
		directions.stop();
	}

	static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
