package com.ObviMex.rinfra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspLogin;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.RInfraServer;

/** Starts the stand-in RInfra server for a test, points the app at it and resets the singletons. */
class CloudHelper {
	static RInfraServer startServer() throws Exception {
		RInfraServer server = new RInfraServer(RInfraServer.DATA).start();
		// Points the app at the port this server was given, so no test can reach a server left by
		// another test.
		RappManager.mRinfraServer = "localhost:" + server.getPort();
		RappManager rm = RappManager.getInstance();
		set(rm, "mContext", null);
		set(rm, "mGotoDvrTime", 0L);
		rm.mDvrConnectSite = null;
		// Empty login data, so no test starts logged in.
		RInfraCommon.getInstance().setLoginData("", "", null);
		return server;
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls at most 250 times with a 20 ms sleep, about 5 seconds, and idles the main looper
		// each time so posted work runs. The final assert fails the test if done never became
		// true.
		for (int i = 0; i < 250 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	/** The message of the alert shown once the pending request is answered. */
	static String alert() throws Exception {
		// While the request is pending, the latest dialog is the progress dialog. Wait until
		// another dialog replaces it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Logs in through RInfraCommon as the login screen does, then opens the cloud site list. */
	static RInfraSiteList openSiteList(String id, String pw) throws Exception {
		// One-element array so the callback can hand the response back to this method.
		RspLogin[] rsp = new RspLogin[1];
		RInfraCommon.getInstance().requestLogin(id, RappManager.sha256String(pw), msg -> {
			rsp[0] = (RspLogin) msg.obj;
			return false;
		});
		waitFor(() -> rsp[0] != null);
		// Stores the hashed password, the same form the login request was sent with.
		RInfraCommon.getInstance().setLoginData(id, RappManager.sha256String(pw), rsp[0]);
		return Robolectric.buildActivity(RInfraSiteList.class).setup().get();
	}
}
