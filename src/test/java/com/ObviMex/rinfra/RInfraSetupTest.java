/*
 * Robolectric tests cover the settings screen RInfraSetup and the screens it opens: display
 * options, the app lock, personal info, manager info and logout. Most tests need no server. login
 * fills RInfraCommon with fixed login data, and reset clears the RappManager lock state so that
 * setup opens no lock screen first. Tests that save over the network call demo first, which starts
 * an RInfraServer kept in mServer for tearDown to stop. PasswdActivityTest reuses the static login
 * and alert helpers.
 */
package com.ObviMex.rinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.RInfraServer;

@RunWith(RobolectricTestRunner.class)
public class RInfraSetupTest {
	/**
	 * Shared singletons whose fields the tests set and read directly; reset puts the fields these
	 * tests depend on back to known values.
	 */
	RappManager rm = RappManager.getInstance();
	RInfraCommon mCommon = RInfraCommon.getInstance();
	RInfraServer mServer;

	public static void login(String manaId) {
		RInfraCommon.RspLogin l = new RInfraCommon.RspLogin();
		l.user_name = "Kim";
		l.user_email = "k@a.b";
		l.user_phone = "010";
		// An empty manaId hides the manager row, as myInfoAndManagerOpenWithLoginData checks.
		l.mana_id = manaId;
		l.mana_name = "Lee";
		l.mana_policy = "a";
		// The password is passed as its SHA-256 string, the same hashed form the server ends up
		// keeping after a password change.
		RInfraCommon.getInstance().setLoginData("kim", RappManager.sha256String("abcd1234"), l);
	}

	@Before
	public void reset() {
		RappManager.mPasswdCount = 0;
		// With the lock off, a new setup screen starts no PasswdActivity, so the next started
		// activity is the one a button opens.
		rm.mPrefPasswdEnable = false;
		rm.setIntroIntent(null);
		login("mana1");
	}

	@After
	public void tearDown() {
		// Only demo sets mServer, so tests without a server leave it null.
		if (mServer != null) mServer.stop();
	}

	/** demo logged in through the stand-in server. */
	void demo() throws Exception {
		mServer = CloudHelper.startServer();
		CloudHelper.openSiteList("demo", "demo1234");
	}

	public static <T extends Activity> T open(Activity from, int button, Class<T> cls) {
		// Reads the started intent right after the click without waiting, so it fits only buttons
		// that start their screen at once.
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	public static String alert() {
		// Run pending main-looper work first so a dialog posted there is showing before the latest
		// one is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	RInfraSetup setup() {
		return Robolectric.buildActivity(RInfraSetup.class).setup().get();
	}

	@Test
	public void displayOptionsAreSaved() {
		RInfraSetup s = setup();
		int[] ids = { R.id.cb_cam_title, R.id.cb_dis_icon, R.id.cb_dis_time, R.id.cb_dis_bps };
		String[] keys = { "cam_title", "status_icon", "display_time", "display_bps" };
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(s);
		for (int i = 0; i < ids.length; i++) {
			CheckBox cb = s.findViewById(ids[i]);
			boolean was = cb.isChecked();
			cb.performClick();
			// Rebuilt after each click because the array holds copies of the boolean values, not
			// live references.
			boolean[] now = { rm.mPrefCamTitle, rm.mPrefDisIcon, rm.mPrefDisTime, rm.mPrefDisBps };
			assertEquals(!was, now[i]);
			// Using the old value as the default makes an unwritten key fail: it would return was,
			// not !was.
			assertEquals(!was, pref.getBoolean(keys[i], was));
		}
	}

	void answerPasswd(String pw, String conf) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.password)).setText(pw);
		((EditText) d.findViewById(R.id.passwd_confirm)).setText(conf);
		// Confirm, then idle so that work posted by the dialog listener runs.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appLockAsksPasswordTwice() {
		RInfraSetup s = setup();
		CheckBox cb = s.findViewById(R.id.cb_passwd);
		cb.performClick();
		answerPasswd("1234", "1235");
		assertEquals(s.getString(R.string.rinfra_pw_same_warning), alert());
		// Mismatched entries give the match warning and leave both the box and the lock off.
		assertFalse(cb.isChecked());
		assertFalse(rm.mPrefPasswdEnable);

		cb.performClick();
		answerPasswd("1234", "1234");
		assertTrue(cb.isChecked());
		// Clear the in-memory values so that loadPreferences must restore them from saved
		// preferences.
		rm.mPrefPasswdEnable = false;
		rm.mPrefPasswdChange = "";
		rm.loadPreferences(s); // as at the next app start
		assertTrue(rm.mPrefPasswdEnable);
		assertEquals("1234", rm.mPrefPasswdChange);

		// Unchecking turns the lock off with no password dialog, and the off state is saved too.
		cb.performClick();
		assertFalse(rm.mPrefPasswdEnable);
		rm.loadPreferences(s);
		assertFalse(rm.mPrefPasswdEnable);
	}

	@Test
	public void myInfoAndManagerOpenWithLoginData() {
		RInfraSetup s = setup();
		RInfraEditMe me = open(s, R.id.setup_edit_me, RInfraEditMe.class);
		assertEquals("Kim", ((EditText) me.findViewById(R.id.user_name)).getText().toString());
		assertEquals("k@a.b", ((EditText) me.findViewById(R.id.user_email)).getText().toString());
		assertEquals("010", ((EditText) me.findViewById(R.id.user_phone)).getText().toString());

		RInfraSetupMana mana = open(s, R.id.setup_manager, RInfraSetupMana.class);
		assertEquals("mana1", ((TextView) mana.findViewById(R.id.manager_id)).getText().toString());
		assertEquals("Lee", ((TextView) mana.findViewById(R.id.manager_name)).getText().toString());
		// A non-empty mana_policy, here "a", shows as a checked box.
		assertTrue(((CheckBox) mana.findViewById(R.id.cb_manager_policy)).isChecked());

		login("");
		assertEquals(View.GONE, setup().findViewById(R.id.setup_manager).getVisibility());
	}

	@Test
	public void logoutFromSiteList() {
		RInfraSiteList list = Robolectric.buildActivity(RInfraSiteList.class).setup().get();
		list.findViewById(R.id.goto_setup).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		RInfraSetup s = Robolectric.buildActivity(RInfraSetup.class, next).setup().get();
		s.findViewById(R.id.setup_logout).performClick();
		// Setup only finishes with RESULT_OK and a logout extra; the list asks the question and
		// clears the login.
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("logout", false));

		// Hand setup's result back to the list as a returning activity would.
		shadowOf(list).receiveResult(next, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals(list.getString(R.string.rinfra_ask_logout), alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(RInfraCommon.getInstance().getLoginData());
		assertEquals(RInfraLogin.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ddnsModeShowsDisplayOptionsAndLockOnly() {
		RInfraCommon.getInstance().setLoginData("", "", null);
		RInfraDdnsList list = Robolectric.buildActivity(RInfraDdnsList.class).setup().get();
		RInfraSetup s = open(list, R.id.goto_setup, RInfraSetup.class);
		// With no login data, setup opened from RInfraDdnsList hides the ll_rinfra group but keeps
		// the display options and the lock.
		assertEquals(View.GONE, s.findViewById(R.id.ll_rinfra).getVisibility());
		assertTrue(s.findViewById(R.id.cb_cam_title).isShown());
		assertTrue(s.findViewById(R.id.cb_passwd).isShown());
	}

	@Test
	public void editMeChecksItsFields() {
		RInfraEditMe me = open(setup(), R.id.setup_edit_me, RInfraEditMe.class);
		// The password fields appear only once cb_password is checked.
		me.findViewById(R.id.cb_password).performClick();
		assertEquals(View.VISIBLE, me.findViewById(R.id.ll_password).getVisibility());
		EditText pw = me.findViewById(R.id.password), conf = me.findViewById(R.id.passwd_confirm);
		// Each case breaks one rule and maps by index to its warning: mismatched passwords, a
		// letters-only password, then an empty phone.
		String[][] cases = { { "abcd1234", "abcd1235", "010" }, { "abcdefgh", "abcdefgh", "010" },
				{ "abcd1234", "abcd1234", "" } };
		int[] warnings = { R.string.rinfra_pw_same_warning, R.string.rinfra_pw_warning2, R.string.rinfra_all_input_warning };
		for (int i = 0; i < cases.length; i++) {
			pw.setText(cases[i][0]);
			conf.setText(cases[i][1]);
			((EditText) me.findViewById(R.id.user_phone)).setText(cases[i][2]);
			me.findViewById(R.id.btn_editme).performClick();
			assertEquals(me.getString(warnings[i]), alert());
		}
	}

	@Test
	public void editMeSavesThroughServerAndNewPwLogsIn() throws Exception {
		demo();
		RInfraEditMe me = open(setup(), R.id.setup_edit_me, RInfraEditMe.class);
		me.findViewById(R.id.cb_password).performClick();
		((EditText) me.findViewById(R.id.password)).setText("new12345");
		((EditText) me.findViewById(R.id.passwd_confirm)).setText("new12345");
		((EditText) me.findViewById(R.id.user_name)).setText("Neo");
		me.findViewById(R.id.btn_editme).performClick();
		assertEquals(me.getString(R.string.rinfra_user_set_success), CloudHelper.alert());
		String sha = RappManager.sha256String("new12345");
		// The server keeps the SHA-256 string of the new password, not the plain text.
		assertEquals(sha, mServer.account("demo").getString("pw"));
		assertEquals("Neo", mServer.account("demo").getString("user_name"));
		assertEquals("Neo", mCommon.getLoginData().user_name);
		RInfraCommon.RspLogin[] rsp = new RInfraCommon.RspLogin[1];
		// Logging in again with the stored id and password succeeds only if the stored password
		// moved to the new hash; the one-element array carries the reply out of the callback for
		// waitFor to poll.
		mCommon.requestLogin(mCommon.getLoginID(), mCommon.getLoginPW(), m -> {
			rsp[0] = (RInfraCommon.RspLogin) m.obj;
			return false;
		});
		CloudHelper.waitFor(() -> rsp[0] != null);
		assertEquals("success", rsp[0].returnValue);
	}

	String policy(RInfraSetupMana mana) throws Exception {
		// Each call flips the box, confirms the dialog, idles and returns the alert that follows.
		mana.findViewById(R.id.cb_manager_policy).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return CloudHelper.alert();
	}

	@Test
	public void managerPolicyChangesOnlyWhenServerAgrees() throws Exception {
		demo();
		RInfraSetupMana mana = open(setup(), R.id.setup_manager, RInfraSetupMana.class);
		CheckBox cb = mana.findViewById(R.id.cb_manager_policy);
		String ok = mana.getString(R.string.rinfra_user_set_success);
		assertEquals(ok, policy(mana));
		// demo starts checked, so the first call clears the policy to an empty string on both the
		// screen and the server.
		assertFalse(cb.isChecked());
		assertEquals("", mServer.account("demo").getString("mana_policy"));
		assertEquals(ok, policy(mana));
		assertTrue(cb.isChecked());
		assertEquals("a", mServer.account("demo").getString("mana_policy"));

		mCommon.setLoginPW("stale");
		// With a stale password the server refuses, and the alert's last line is wrongpw.
		assertTrue(policy(mana).endsWith("\nwrongpw"));
		mServer.stop();
		assertEquals(mana.getString(R.string.rinfra_server_warning), policy(mana));
		// Neither failed call changes the box or the server's policy.
		assertTrue(cb.isChecked());
		assertEquals("a", mServer.account("demo").getString("mana_policy"));
	}
}
