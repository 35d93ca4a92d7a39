/*
 * Robolectric tests drive the per-device screens reached from the site list, against an
 * RInfraServer that CloudHelper starts before each test and tearDown stops. Each test begins with
 * the site list opened as demo. It opens a screen from the first device's menu, the map viewer
 * button or the notice strip. It then checks what the screen shows, and what reached the server
 * record or the login data held by RInfraCommon. A menu pick or tap only records an activity start
 * on the list, so open must follow it to build that intent into a live screen.
 */
package com.ObviMex.rinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.rinfra.RInfraCommon.RspShareItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.RInfraServer;

@RunWith(RobolectricTestRunner.class)
public class RInfraScreensTest {
	/**
	 * MAC under which the server keeps the Front Door device; mServer.device(FRONT) reads its
	 * record.
	 */
	private static final String FRONT = "00:1a:2b:3c:4d:01";
	private RInfraServer mServer;
	/**
	 * Site list opened in setUp; menu and open read from it, and a test may replace it with a list
	 * opened under another account.
	 */
	private RInfraSiteList mList;

	@Before
	public void setUp() throws Exception {
		mServer = CloudHelper.startServer();
		mList = CloudHelper.openSiteList("demo", "demo1234");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Picks an item of the first device's menu. */
	private void menu(int item) {
		ListView view = mList.findViewById(R.id.listview);
		shadowOf(view).populateItems();
		// Child 0 is the search row, so child 1 is the first device; clickOnItem then picks by
		// index from the menu dialog, 6 opening map setup and 7 the share list in the tests below.
		view.getChildAt(1).findViewById(R.id.btn_device_menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Builds the screen the activity started last. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
		// The start may be recorded only after the triggering click returns, so poll for it, then
		// check its class so a wrong screen fails here rather than on a missing view.
		CloudHelper.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Building from the recorded intent passes its extras to the new screen.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static Intent tapItem(Activity screen, int list, int position) {
		shadowOf((ListView) screen.findViewById(list)).performItemClick(position);
		// Returns the intent the tap started, or null when the tap starts nothing.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void mapPointChecksNumbersAndSavesThePosition() throws Exception {
		menu(6);
		RInfraMapSetup setup = open(mList, RInfraMapSetup.class);
		EditText lat = setup.findViewById(R.id.map_lat), lng = setup.findViewById(R.id.map_lng);
		// The fields open filled with the device's stored position, which is kept as "lat,lng".
		assertEquals("37.5665 126.9780", lat.getText() + " " + lng.getText());
		lat.setText("north");
		setup.findViewById(R.id.btn_map_save).performClick();
		// A non-numeric latitude gives the number warning instead of the success message.
		assertEquals(setup.getString(R.string.rinfra_map_number_warning), CloudHelper.alert());

		lat.setText("-35.1");
		lng.setText("129.04");
		setup.findViewById(R.id.btn_map_save).performClick();
		assertEquals(setup.getString(R.string.rinfra_map_success), CloudHelper.alert());
		// A valid save reaches both the server record and the cached device in the login data.
		assertEquals("-35.1,129.04", mServer.device(FRONT).getString("position"));
		assertEquals("-35.1,129.04", RInfraCommon.getInstance().getLoginData().devices.get(0).position);

		// With the server stopped, the same save must show the server warning.
		mServer.stop();
		setup.findViewById(R.id.btn_map_save).performClick();
		assertEquals(setup.getString(R.string.rinfra_server_warning), CloudHelper.alert());
	}

	@Test
	public void mapViewerOpensDevicesWithAPositionInTheMapApp() throws Exception {
		mList.findViewById(R.id.map_viewer).performClick();
		RInfraMapViewer viewer = open(mList, RInfraMapViewer.class);
		// Only one of demo's devices has a position, so the viewer lists a single row.
		assertEquals(1, ((ListView) viewer.findViewById(R.id.map_listview)).getCount());
		Intent geo = tapItem(viewer, R.id.map_listview, 0);
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The geo URI repeats the coordinates as the query and labels the pin with the device
		// name, its space encoded as %20.
		assertEquals("geo:37.5665,126.9780?q=37.5665,126.9780(Front%20Door)", geo.getDataString());

		// This account has no positioned device, so the button shows an alert instead of opening
		// the viewer.
		mList = CloudHelper.openSiteList("other", "other1234");
		mList.findViewById(R.id.map_viewer).performClick();
		assertEquals(mList.getString(R.string.rinfra_map_no_data), CloudHelper.alert());
	}

	@Test
	public void shareAddsATenDayShareWhenNoneAndSendsTheLink() throws Exception {
		menu(7);
		RInfraShareList shares = open(mList, RInfraShareList.class);
		RspShareItem share = RInfraCommon.getInstance().mShares.get(0);
		// Integer division truncates: a deadline exactly on the hour 240 hours (ten days) ahead
		// reads as 239 once any time has passed within the current hour, e.g. 239h50m gives 239,
		// so both 239 and 240 are accepted.
		long hours = (share.expire_time - System.currentTimeMillis() / 1000) / 3600;
		assertTrue(share.expire_time % 3600 == 0 && hours >= 239 && hours <= 240);
		assertEquals("Front Door", ((TextView) shares.findViewById(R.id.title)).getText().toString());
		ListView view = shares.findViewById(R.id.share_listview);
		shadowOf(view).populateItems();
		// Each list row shows a share's URL in the standard text1 view.
		assertEquals(share.share_url, ((TextView) view.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

		Intent chooser = tapItem(shares, R.id.share_listview, 0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Tapping a share wraps a plain-text ACTION_SEND carrying the URL in a chooser.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " text/plain " + share.share_url,
				send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));

		// the server now holds one share: it is listed again, none is added
		menu(7);
		open(mList, RInfraShareList.class);
		assertEquals(1, RInfraCommon.getInstance().mShares.size());
		assertEquals(share.share_url, RInfraCommon.getInstance().mShares.get(0).share_url);
	}

	private RInfraNotice tapNotice() throws Exception {
		View notice = mList.findViewById(R.id.noticeview);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at (5,5) reach the view through its touch handling rather
		// than performClick.
		notice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		notice.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		return open(mList, RInfraNotice.class);
	}

	@Test
	public void noticeShowsItsPageAndTheButtonOnlyWithAUrl() throws Exception {
		RInfraNotice page = tapNotice();
		assertEquals("https://www.example.com/notice/1", shadowOf((WebView) page.findViewById(R.id.notice_web)).getLastLoadedUrl());
		// The first notice has no button URL, so its button stays hidden.
		assertEquals(View.GONE, page.findViewById(R.id.notice_btn).getVisibility());

		// Five seconds of main-looper time flip the strip to the second notice, which the next tap
		// opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		page = tapNotice();
		assertEquals("https://www.example.com/notice/2", shadowOf((WebView) page.findViewById(R.id.notice_web)).getLastLoadedUrl());
		Button btn = page.findViewById(R.id.notice_btn);
		assertEquals("Details", btn.getText().toString());
		btn.performClick();
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://www.example.com/maintenance", view.getAction() + " " + view.getDataString());
	}
}
