/*
 * Drives the app's main screen under Robolectric with native graphics, against a local directions
 * server whose URL reaches the app through the directions.url system property. start launches
 * MainActivity and can run the SMS tracking round trip and an incoming answer. It then dumps the
 * main screen, and optionally one menu screen, through show. show settles the main looper, prints
 * visible texts through the recursive printTexts and renders the decor view into a 480 by 800 PNG.
 */
package de.evtelin.trackbysms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import de.evtelin.Host;
import directions.stub.DirectionsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (not part of the plain test run): creates MainActivity as the
 * launcher intent would, lets it run, prints the texts the screen shows and saves a PNG of it.
 * -Dnumber=... types that number and taps the track button (the radio then reports the SMS sent
 * and delivered); -Danswer=... lets that SMS arrive from the number (or from -Dfrom=...); -Dmenu=menu_history,
 * menu_settings or menu_auto opens that menu item and shows its screen too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		DirectionsServer directions = DirectionsServer.start(0);
		// Set before MainActivity is built on the next line, so anything the activity reads during
		// setup already sees the local server's URL.
		System.setProperty("directions.url", directions.url());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start, post-create, resume and visible, so the views exist before
		// the click below.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		String number = System.getProperty("number");
		if (number != null) {
			MainActivity.addNumber4Tracking(number, null);
			main.findViewById(R.id.btTrack).performClick();
			Host.run();
			// This is null if the click sent no SMS, and the next line then throws
			// NullPointerException.
			ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
			System.out.println("SMS to " + sms.getDestinationAddress() + ": " + sms.getText());
			// The sent report fires before the delivery report, both with RESULT_OK, and
			// Host.run() follows each one.
			for (PendingIntent report : new PendingIntent[] { sms.getSentIntent(), sms.getDeliveryIntent() }) {
				report.send(main, Activity.RESULT_OK, null);
				Host.run();
			}
			// Thread.sleep passes real time only; delayed tasks on Robolectric's paused main
			// looper wait for the idleMainLooper call in show.
			Thread.sleep(2500);
			Host.run();
			show(main, "request");
			if (System.getProperty("answer") != null) {
				// Without -Dfrom, the answer comes from the tracked number itself.
				Host.deliverSms(System.getProperty("from", number), System.getProperty("answer"));
				Thread.sleep(700);
			}
		}
		show(main, "main-screen");
		String menu = System.getProperty("menu");
		if (menu != null) {
			// The menu property must be a field name of R.id, read by reflection; an unknown name
			// throws NoSuchFieldException and fails the test.
			main.onOptionsItemSelected(new RoboMenuItem(R.id.class.getField(menu).getInt(null)));
			// This is null if the item started no activity, and getComponent() on the next line
			// would then throw.
			Intent next = shadowOf(main).getNextStartedActivity();
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			show(Robolectric.buildActivity(screen, next).setup().get(), screen.getSimpleName());
		}
		directions.stop();
	}

	static void show(Activity a, String name) throws Exception {
		// Runs main-looper tasks due within the next second of looper time, so posts delayed up to
		// 1000 ms happen before texts are read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.run();
		View root = a.getWindow().getDecorView();
		System.out.println("--- " + name);
		printTexts(root);
		// Only the latest dialog is checked, and only while it is showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("  [dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Measured and laid out at exactly the bitmap's 480 by 800 pixels, so the drawing fills
		// the whole PNG.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream throws if the target
		// folder does not exist.
		File png = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}

	static void printTexts(View v) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// EditText and Button extend TextView, so fields and buttons are printed too.
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty field with hint Number prints (Number); with neither text nor hint, nothing
			// follows the class name.
			String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
