/*
 * Robolectric tests of push handling: how the app gets its token, what happens when a message
 * arrives through MyFirebaseMessagingService, the notification and stored list that result, and
 * the RInfraPushList screen with its way back to the site list. setUp starts the local RInfra
 * server, drops the RInfraPush singleton so stored pushes are read afresh, and sets an empty login
 * response. openList sends three pushes, logs in as demo and opens the push list from the site
 * list, which waits for its result.
 */
package com.ObviMex.rinfra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.DvrViewActivity;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraPush.RInfraPushItem;
import com.ObviMex.site.DvrSite;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.torrinix.BOSS.IntroActivity;
import com.torrinix.BOSS.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import standin.RInfraServer;

/** Push token, delivery, notification, push list. */
@RunWith(RobolectricTestRunner.class)
public class RInfraPushTest {
	/**
	 * These MACs belong to sites of the demo account; pick on row 1 (HOUSE) gives the site
	 * "Warehouse", and on row 2 it gives FRONT. The third push in openList uses a MAC outside this
	 * pair.
	 */
	static final String FRONT = "00:1a:2b:3c:4d:01", HOUSE = "00:1a:2b:3c:4d:02";
	RInfraServer mServer;
	RInfraSiteList mSite;
	Intent mOpen;
	RInfraPushList mList;
	ListView mListView;

	/** Forgets the RInfraPush singleton, as a restart does. */
	static RInfraPush restart() throws Exception {
		Field f = RInfraPush.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		return RInfraPush.getInstance(RuntimeEnvironment.getApplication());
	}

	static ArrayList<RInfraPushItem> stored() throws Exception {
		ArrayList<RInfraPushItem> list = new ArrayList<RInfraPushItem>();
		restart().getPushList(list);
		return list;
	}

	/**
	 * time is sent in epoch seconds as a string; the stored item holds it in milliseconds, so
	 * 1700000000 becomes Date(1700000000000L).
	 */
	static void push(String mac, String title, String body, long time) {
		Bundle b = new Bundle();
		b.putString("mac", mac);
		b.putString("title", title);
		b.putString("body", body);
		b.putString("time", String.valueOf(time));
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		mServer = CloudHelper.startServer();
		restart();
		RappManager.getInstance().setIntroIntent(null);
		RappManager.mPasswdCount = 0;
		RInfraCommon.getInstance().setLoginData("user", "pw", new RInfraCommon.RspLogin());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Three pushes, then the push button of the cloud site list of demo. */
	void openList() throws Exception {
		push(FRONT, "Motion", "Cam 1", 1700000000L);
		push(HOUSE, "Sensor", "Cam 2", 1700000060L);
		push("aa:bb:cc:dd:ee:03", "Video loss", "Cam 3", 1700000120L);
		RInfraPush.getInstance(RuntimeEnvironment.getApplication()).setPushToken("token");
		mSite = CloudHelper.openSiteList("demo", "demo1234");
		mSite.findViewById(R.id.gotopushlist).performClick();
		mOpen = shadowOf(mSite).getNextStartedActivityForResult().intent;
		mList = Robolectric.buildActivity(RInfraPushList.class, mOpen).setup().get();
		mListView = mList.findViewById(R.id.push_listview);
		shadowOf(mListView).populateItems();
	}

	String text(int row, int id) {
		return ((TextView) mListView.getChildAt(row).findViewById(id)).getText().toString();
	}

	int visibility(int id) {
		return mList.findViewById(id).getVisibility();
	}

	/** Picks a row and a button; the site list gets the result and opens the device live. */
	DvrSite pick(int row, int button) {
		shadowOf(mListView).performItemClick(row);
		mList.findViewById(button).performClick();
		assertTrue(mList.isFinishing());
		shadowOf(mSite).receiveResult(mOpen, shadowOf(mList).getResultCode(), shadowOf(mList).getResultIntent());
		assertEquals(DvrViewActivity.class.getName(), shadowOf(mSite).getNextStartedActivity().getComponent().getClassName());
		return RappManager.getInstance().mDvrConnectSite;
	}

	void deleteAndOk() {
		mList.findViewById(R.id.push_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Asserting one channel and one notification shows that repeated pushes update a single
	 * notification rather than adding new ones.
	 */
	Notification notification() {
		ShadowNotificationManager nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
		assertEquals(1, nm.getNotificationChannels().size());
		assertEquals(1, nm.getAllNotifications().size());
		return nm.getAllNotifications().get(0);
	}

	/**
	 * The notification number counts pushes: 1, then 2, then back to 1 after the push list has
	 * been opened. The tap intent must be immutable and open IntroActivity with nextCode
	 * goPushlist. The stored message is the title and body joined by a newline.
	 */
	@Test
	public void receivedPushIsStoredNotifiedAndCountResetByList() throws Exception {
		push("aa:bb:cc:dd:ee:ff", "Motion", "Cam 2", 1700000000L);
		Notification n = notification();
		assertEquals("Motion", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Cam 2", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, n.number);
		assertTrue((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("goPushlist", open.getStringExtra("nextCode"));
		RInfraPushItem item = stored().get(0);
		assertEquals("aa:bb:cc:dd:ee:ff", item.mac);
		assertEquals("Motion\nCam 2", item.msg);
		assertEquals(new Date(1700000000000L), item.time);

		push("aa:bb:cc:dd:ee:ff", "Sensor", "Cam 3", 1700000100L);
		assertEquals(2, notification().number);
		Robolectric.buildActivity(RInfraPushList.class).setup();
		push("aa:bb:cc:dd:ee:ff", "Sensor", "Cam 4", 1700000200L);
		assertEquals(1, notification().number);
	}

	/**
	 * Idling lets the token load started at app start finish. onNewToken must then replace the
	 * token RInfraPush holds.
	 */
	@Test
	public void tokenFromAppStartAndOnNewTokenReachesRInfraPush() {
		idle(); // DvrApp.onCreate's loadPushToken
		RInfraPush push = RInfraPush.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(push.getPushToken().length() > 8);
		assertTrue(push.enablePush());
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("new-token");
		assertEquals("new-token", push.getPushToken());
	}

	/**
	 * After a failed token fetch, enablePush is false and the site list hides its push button.
	 */
	@Test
	public void failedTokenFetchLeavesEmptyTokenAndHidesPushButton() {
		idle();
		FirebaseInstanceId.failNextFetch();
		MyFirebaseMessagingService.loadPushToken(RuntimeEnvironment.getApplication());
		idle();
		assertFalse(RInfraPush.getInstance(RuntimeEnvironment.getApplication()).enablePush());
		RInfraSiteList site = Robolectric.buildActivity(RInfraSiteList.class).setup().get();
		assertEquals(View.INVISIBLE, site.findViewById(R.id.gotopushlist).getVisibility());
	}

	/**
	 * Rows run newest first, so row 0 is the third push ("Video loss"). Connect with no row
	 * selected leaves the list open. Connect through a row opens the device live with no play
	 * time, while play in the next test sets it.
	 */
	@Test
	public void listShowsPushesNewestFirstAndConnectOpensDeviceLive() throws Exception {
		openList();
		assertEquals(3, mListView.getChildCount());
		assertEquals("Video loss", text(0, R.id.push_text1));
		assertEquals("Cam 3", text(0, R.id.push_text2));
		// The time text must end in hh:mm:ss.
		assertTrue(text(2, R.id.push_time).matches(".*2023.* \\d\\d:\\d\\d:\\d\\d"));
		mList.findViewById(R.id.push_connect).performClick(); // nothing selected: stays open
		assertFalse(mList.isFinishing());
		assertEquals("Warehouse", pick(1, R.id.push_connect).m_strName);
		assertNull(RappManager.getInstance().mConnectPlayTime);
	}

	@Test
	public void playOpensDeviceAtPushTime() throws Exception {
		openList();
		assertEquals(FRONT, pick(2, R.id.push_play).m_Mac);
		assertEquals(new Date(1700000000000L), RappManager.getInstance().mConnectPlayTime);
	}

	/**
	 * With a login remembered, tapping the notification goes through the intro to the site list,
	 * which opens the push list. With none remembered, the intro opens the login screen, and after
	 * a typed login the site list still goes on to the push list.
	 */
	@Test
	public void notificationTapRoutesThroughLoginToPushList() throws Exception {
		RInfraCommon.getInstance().setLoginRemember(true, "demo", RappManager.sha256String("demo1234"));
		push(FRONT, "Motion", "Cam 1", 1700000000L);
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, tap).setup().get();
		CloudHelper.waitFor(intro::isFinishing);
		Intent site = shadowOf(intro).getNextStartedActivity();
		mSite = Robolectric.buildActivity(RInfraSiteList.class, site).setup().get();
		assertEquals(RInfraPushList.class.getName(), shadowOf(mSite).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// with no login remembered, through the typed login
		RInfraCommon.getInstance().setLoginRemember(false, "", "");
		intro = Robolectric.buildActivity(IntroActivity.class, tap).setup().get();
		CloudHelper.waitFor(intro::isFinishing);
		RInfraLogin login = Robolectric.buildActivity(RInfraLogin.class, shadowOf(intro).getNextStartedActivity()).setup().get();
		((TextView) login.findViewById(R.id.login_id)).setText("demo");
		((TextView) login.findViewById(R.id.login_pw)).setText("demo1234");
		login.findViewById(R.id.btn_login).performClick();
		CloudHelper.waitFor(login::isFinishing);
		mSite = Robolectric.buildActivity(RInfraSiteList.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(RInfraPushList.class.getName(), shadowOf(mSite).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * A long press shows the delete button. After row 2 is clicked and the delete confirmed, only
	 * "Sensor" (row 1) remains, so the long-pressed row and the clicked row were both checked and
	 * both removed from storage.
	 */
	@Test
	public void longPressThenDeleteRemovesCheckedFromStorage() throws Exception {
		openList();
		mListView.getChildAt(0).performLongClick();
		assertEquals(View.VISIBLE, visibility(R.id.push_delete));
		shadowOf(mListView).performItemClick(2);
		deleteAndOk();
		assertEquals(1, mListView.getAdapter().getCount());
		assertEquals("Sensor\nCam 2", stored().get(0).msg);
		assertEquals(1, stored().size());
	}

	/**
	 * Pressing check-all twice marks every row and then clears them all. Confirming delete with
	 * nothing checked leaves delete mode: viewall is hidden, connect is shown again, and all three
	 * pushes stay stored.
	 */
	@Test
	public void checkAllAndDeleteWithNothingCheckedLeavesDeleteMode() throws Exception {
		openList();
		mListView.getChildAt(1).performLongClick();
		mList.findViewById(R.id.checkall).performClick();
		for (int i = 0; i < 3; i++)
			assertTrue(((RInfraPushItem) mListView.getAdapter().getItem(i)).isCheck);
		mList.findViewById(R.id.checkall).performClick();
		deleteAndOk();
		assertEquals(View.GONE, visibility(R.id.viewall));
		assertEquals(View.VISIBLE, visibility(R.id.push_connect));
		assertEquals(3, mListView.getAdapter().getCount());
		assertEquals(3, stored().size());
	}
}
