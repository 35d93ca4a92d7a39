package com.torrinix.BOSS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.DvrDevice;
import standin.RInfraServer;

/**
 * Starts the app under Robolectric, the host here: DvrApp is created, the stand-in RInfra server
 * is started and the app pointed at it, IntroActivity is launched and each screen it hands on to
 * is started in turn, with a stand-in recorder that the demo account's devices point at; the login screen is filled in with the demo account of
 * stubs/standin/rinfra-data.json (demo / demo1234). The screen reached is saved to
 * target/start.png and its visible texts are printed. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		RInfraServer server = new RInfraServer(RInfraServer.DATA).start();
		// The port is known only after start, so the address must be set before IntroActivity is
		// launched.
		RappManager.mRinfraServer = "localhost:" + server.getPort();
		DvrDevice recorder = new DvrDevice("admin", "1234", "00:1a:2b:3c:4d:01", 4, 2, "2.0",
				new String[0], "BOSSDEMO0001");
		int recorderPort = recorder.start();
		// Both demo devices point at the one recorder; a MAC missing from the data file makes
		// setDevicePort throw.
		server.setDevicePort("00:1a:2b:3c:4d:01", recorderPort);
		server.setDevicePort("00:1a:2b:3c:4d:02", recorderPort);
		Activity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// At most ten screens are followed, so screens that keep starting each other cannot hang
		// the run.
		for (int i = 0; i < 10; i++) {
			if (activity instanceof RInfraLogin) {
				((EditText) activity.findViewById(R.id.login_id)).setText("demo");
				((EditText) activity.findViewById(R.id.login_pw)).setText("demo1234");
				activity.findViewById(R.id.btn_login).performClick();
			}
			// a screen may wait for the server's answer before it hands on
			Intent next = null;
			// 150 rounds of 20 ms give each screen about 3 s; idle() runs what is queued on the
			// main looper.
			for (int t = 0; t < 150 && next == null; t++) {
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next == null) {
					Thread.sleep(20);
				}
			}
			// No started intent, or one without a component, ends the walk on the current screen.
			if (next == null || next.getComponent() == null) {
				break;
			}
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idle();

		// Laid out at a fixed 1080 x 1920 so the views have bounds and the PNG has that size.
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen reached: " + activity.getClass().getName());
		printTexts(decor);
		System.out.println("Screenshot: target/start.png");
		recorder.stop();
		server.stop();
	}

	/**
	 * Depth-first; a view that is not visible is skipped with its children, and EditTexts and
	 * Buttons print as TextViews.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
