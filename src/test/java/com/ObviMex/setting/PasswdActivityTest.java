/*
 * Robolectric tests check the PasswdActivity lock screen that RappManager starts when the app lock
 * is on. reset turns the lock on with password 1234 and logs in through RInfraSetupTest.login, so
 * opening RInfraSetup must start the lock first. One test enters a wrong password and then the
 * right one. The other checks that moving between setup and a child screen does not lock, while
 * bringing a screen back from the background does.
 */
package com.ObviMex.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraSetup;
import com.ObviMex.rinfra.RInfraSetupTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasswdActivityTest {
	@Before
	public void reset() {
		RappManager.mPasswdCount = 0;
		RappManager.getInstance().mPrefPasswdEnable = true;
		RappManager.getInstance().mPrefPasswdChange = "1234";
		RappManager.getInstance().setIntroIntent(null);
		RInfraSetupTest.login("mana1");
	}

	static String lockOf(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		// Null when the activity started nothing.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void lockAsksPasswordAtStart() {
		RInfraSetup s = Robolectric.buildActivity(RInfraSetup.class).setup().get();
		assertEquals(PasswdActivity.class.getName(), lockOf(s));
		PasswdActivity p = Robolectric.buildActivity(PasswdActivity.class).setup().get();
		EditText pw = p.findViewById(R.id.password);

		pw.setText("1111");
		p.findViewById(R.id.btn_ok).performClick();
		assertEquals(p.getString(R.string.passwd_wrong), RInfraSetupTest.alert());
		// A wrong password clears the field and keeps the screen open.
		assertEquals("", pw.getText().toString());
		assertFalse(p.isFinishing());

		p.onBackPressed();
		// Back cannot leave the lock screen.
		assertFalse(p.isFinishing());
		assertTrue(RappManager.mPasswdCount >= 0);

		pw.setText("1234");
		p.findViewById(R.id.btn_ok).performClick();
		assertTrue(p.isFinishing());
		// The right password finishes the screen and sets the count to -1.
		assertEquals(-1, RappManager.mPasswdCount);
	}

	@Test
	public void lockShowsOnComingBackNotBetweenScreens() throws Exception {
		for (int button : new int[] { R.id.setup_edit_me, R.id.setup_manager }) {
			// Repeated each pass so the lock from the previous pass does not carry into the new
			// setup screen.
			RappManager.passwdSuccess(); // unlocked
			ActivityController<RInfraSetup> sc = Robolectric.buildActivity(RInfraSetup.class).setup();
			sc.get().findViewById(button).performClick();
			Intent next = shadowOf(sc.get()).getNextStartedActivity();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			// Stopping setup after the child started is a move between screens and must not lock.
			sc.pause().stop();
			assertNull(lockOf(c.get()));

			c.pause().stop(); // the app goes to the background
			// Restarting the stopped child brings it back from the background, which must start
			// PasswdActivity.
			c.restart();
			assertEquals(PasswdActivity.class.getName(), lockOf(c.get()));
		}
	}
}
