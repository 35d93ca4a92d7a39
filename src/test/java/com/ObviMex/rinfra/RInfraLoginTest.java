/*
 * Robolectric tests of the cloud login path against a local RInfra server, which CloudHelper
 * starts and points RappManager at for each test. They cover how IntroActivity routes a launch,
 * logging in from RInfraLogin, the warnings for bad input or no server, and finding a password
 * through the Firebase UI sign-in screen. The account demo with password demo1234 logs in, as the
 * tests rely on.
 */
package com.ObviMex.rinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.SignInActivity;
import com.torrinix.BOSS.IntroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import standin.RInfraServer;

@RunWith(RobolectricTestRunner.class)
public class RInfraLoginTest {
	private RInfraServer mServer;
	private final RInfraCommon mCommon = RInfraCommon.getInstance();

	@Before
	public void setUp() throws Exception {
		mServer = CloudHelper.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Class name of the activity that `activity` last started; each call consumes that entry.
	 */
	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void login(RInfraLogin login, String id, String pw) {
		((EditText) login.findViewById(R.id.login_id)).setText(id);
		((EditText) login.findViewById(R.id.login_pw)).setText(pw);
		login.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * A first launch goes to the login screen and finishes the intro. Choosing no login opens the
	 * DDNS list, and the next launch goes there too. With cloud mode saved and a login remembered,
	 * the intro logs in by itself, passes nextCode on to the site list, and loads the user name
	 * "Demo User".
	 */
	@Test
	public void introRoutesToLoginDdnsListOrRememberedSiteList() throws Exception {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertEquals(RInfraLogin.class.getName(), next(intro));
		assertTrue(intro.isFinishing());

		RInfraLogin login = Robolectric.buildActivity(RInfraLogin.class).setup().get();
		login.findViewById(R.id.btn_no_login).performClick();
		assertEquals(RInfraDdnsList.class.getName(), next(login));
		assertEquals(RInfraDdnsList.class.getName(), next(Robolectric.buildActivity(IntroActivity.class).setup().get()));

		// Turns off the DDNS mode chosen above so the intro uses the remembered login.
		mCommon.saveDdnsmode(false);
		mCommon.setLoginRemember(true, "demo", RappManager.sha256String("demo1234"));
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("nextCode", "goPushlist");
		IntroActivity auto = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
		// The automatic login runs over the network, so the test waits for the intro to finish
		// before reading the started intent.
		CloudHelper.waitFor(auto::isFinishing);
		Intent list = shadowOf(auto).getNextStartedActivity();
		assertEquals(RInfraSiteList.class.getName(), list.getComponent().getClassName());
		assertEquals("goPushlist", list.getStringExtra("nextCode"));
		assertEquals("Demo User", mCommon.getLoginData().user_name);
	}

	/**
	 * After a remembered login, both the session password and the remembered one must be the
	 * SHA-256 of the typed text, not the text itself. The account must be a subscriber, and the
	 * server must hold the app's current push token for demo.
	 */
	@Test
	public void loginKeepsHashedPwRemembersAndOpensSiteList() throws Exception {
		RInfraLogin login = Robolectric.buildActivity(RInfraLogin.class).setup().get();
		((CheckBox) login.findViewById(R.id.login_remember)).setChecked(true);
		login(login, "demo", "demo1234");
		CloudHelper.waitFor(login::isFinishing);
		assertEquals(RInfraSiteList.class.getName(), next(login));
		String sha = RappManager.sha256String("demo1234");
		assertEquals(sha, mCommon.getLoginPW());
		assertEquals(sha, mCommon.getLoginRemember().userPW);
		assertTrue(mCommon.isSubscriber());
		assertEquals(RInfraPush.getInstance(login).getPushToken(), mServer.account("demo").getString("push_token"));
	}

	/**
	 * Each warning is read through CloudHelper.alert, which waits until no progress dialog is the
	 * latest. For the last case, the socket closes when the try block ends, leaving mRinfraServer
	 * on a port that refuses, and the screen stays open.
	 */
	@Test
	public void loginWarnsOnEmptyFieldsUnknownIdWrongPwAndNoServer() throws Exception {
		RInfraLogin login = Robolectric.buildActivity(RInfraLogin.class).setup().get();
		login(login, "", "");
		assertEquals(login.getString(R.string.no_user_name), CloudHelper.alert());
		login(login, "demo", "");
		assertEquals(login.getString(R.string.no_password), CloudHelper.alert());
		login(login, "nobody", "demo1234");
		assertEquals(login.getString(R.string.rinfra_noid), CloudHelper.alert());
		login(login, "demo", "wrong1234");
		assertEquals(login.getString(R.string.rinfra_wrongpw), CloudHelper.alert());
		try (ServerSocket closed = new ServerSocket(0)) {
			RappManager.mRinfraServer = "localhost:" + closed.getLocalPort();
		}
		login(login, "demo", "demo1234");
		assertEquals(login.getString(R.string.rinfra_server_warning), CloudHelper.alert());
		assertTrue(!login.isFinishing());
	}

	/**
	 * Picks a provider from the find-password menu, then runs SignInActivity with the sign-in
	 * intent and the given entry. Its result goes back to the login screen, and the alert message
	 * shown is returned.
	 */
	private static String findPw(RInfraLogin login, int provider, String entry) throws Exception {
		login.findViewById(R.id.btn_find_pw).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(provider);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(AuthUI.ACTION_SIGN_IN, intent.getAction());
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent(intent)).setup().get();
		signIn.mEntry.setText(entry);
		signIn.mOk.performClick();
		shadowOf(login).receiveResult(intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		return CloudHelper.alert();
	}

	/**
	 * An unknown phone number gives rinfra_nouser. A known email gives a message starting "ID:
	 * demo" whose last word is a temporary password, and logging in with that word must reach the
	 * site list.
	 */
	@Test
	public void findPasswordThroughFirebaseSignInGivesWorkingTemporaryPw() throws Exception {
		RInfraLogin login = Robolectric.buildActivity(RInfraLogin.class).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_find_pw).getVisibility());
		assertEquals(login.getString(R.string.rinfra_nouser), findPw(login, 1, "+19990000"));
		String found = findPw(login, 0, "demo@example.com");
		assertTrue(found, found.startsWith("ID: demo\n"));
		login(login, "demo", found.substring(found.lastIndexOf(' ') + 1));
		CloudHelper.waitFor(login::isFinishing);
		assertEquals(RInfraSiteList.class.getName(), next(login));
	}
}
