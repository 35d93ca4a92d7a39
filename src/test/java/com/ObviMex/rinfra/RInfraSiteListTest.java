/*
 * Robolectric tests cover RInfraSiteList, the device list shown after login, run against an
 * RInfraServer started in setUp and stopped in tearDown. Each test opens the list through
 * CloudHelper.openSiteList under some account and works through its rows. Row 0 holds the search
 * box, and devices start at row 1. Dialogs are answered with ok or menu. Started screens are
 * checked only through the intents Robolectric records, not run.
 */
package com.ObviMex.rinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ObviMex.DvrMonitorActivity;
import com.ObviMex.DvrViewActivity;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.RInfraServer;

@RunWith(RobolectricTestRunner.class)
public class RInfraSiteListTest {
	private static final String FRONT = "00:1a:2b:3c:4d:01";
	private RInfraServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = CloudHelper.startServer();
		// Granted up front so that adding a device goes straight to the QR scanner.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static View row(Activity list, int position) {
		ListView view = list.findViewById(R.id.listview);
		// populateItems makes the adapter's rows children of the ListView so getChildAt can return
		// them.
		shadowOf(view).populateItems();
		return view.getChildAt(position);
	}

	private static String name(Activity list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.device_name)).getText().toString();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** OK of the latest dialog; its listener runs from the main looper. */
	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void listsDevicesAndSearchesByName() throws Exception {
		RInfraSiteList list = CloudHelper.openSiteList("demo", "demo1234");
		assertEquals("Front Door", name(list, 1));
		assertEquals("Warehouse", name(list, 2));
		EditText search = row(list, 0).findViewById(R.id.search_text);
		search.setText("HOUSE");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Matching ignores case: HOUSE finds Warehouse, leaving the search row plus one device.
		assertEquals(2, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals("Warehouse", name(list, 1));
		row(list, 0).findViewById(R.id.search_cancel).performClick();
		assertEquals("Front Door", name(list, 1));
	}

	@Test
	public void noticesFlipAndOpenAndManagerIconReplacesTitle() throws Exception {
		RInfraSiteList list = CloudHelper.openSiteList("demo", "demo1234");
		ViewFlipper flipper = list.findViewById(R.id.noticeflipper);
		assertEquals(2, flipper.getChildCount());
		// After five seconds the strip shows its second notice, so the tap opens notice 2 with its
		// URL and button name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, flipper.getDisplayedChild());
		View notice = list.findViewById(R.id.noticeview);
		long t = SystemClock.uptimeMillis();
		notice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		notice.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(RInfraNotice.class.getName(), open.getComponent().getClassName());
		assertEquals("https://www.example.com/notice/2", open.getStringExtra("noti_url"));
		assertEquals("Details", open.getStringExtra("btn_name"));
		// The manager icon appears only after the list opens, so wait for it before checking that
		// the text title is gone.
		CloudHelper.waitFor(() -> list.findViewById(R.id.imageTitle).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.findViewById(R.id.title).getVisibility());
	}

	@Test
	public void nonSubscriberSeesAlertMessageWithoutAddOrMenu() throws Exception {
		RInfraSiteList list = CloudHelper.openSiteList("guest", "guest1234");
		// An account without the service gets a warning, no add group and hidden device menus.
		assertEquals(list.getString(R.string.rinfra_service_warning), CloudHelper.alert());
		assertEquals(View.GONE, list.findViewById(R.id.group_add).getVisibility());
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.device_menuview).getVisibility());
	}

	@Test
	public void autoConnectDeviceOpensAtStartAndAMissingOneIsForgotten() throws Exception {
		// Saved before the list opens, so its start-up finds the MAC and connects at once.
		RInfraCommon.getInstance().saveAutoConnect(FRONT);
		RInfraSiteList list = CloudHelper.openSiteList("demo", "demo1234");
		assertEquals(DvrViewActivity.class.getName(), next(list));
		DvrSite site = RappManager.getInstance().mDvrConnectSite;
		// The connected site gets the device's address, port, login id and name, with its password
		// marked as SHA-256.
		assertEquals("localhost:9000 admin Front Door", site.m_strIP + ":" + site.m_iPort + " " + site.m_strID + " " + site.m_strName);
		assertEquals(FRONT, site.m_Mac);
		assertTrue(site.m_sha256pw);

		RInfraCommon.getInstance().saveAutoConnect("00:1a:2b:3c:4d:99");
		// A saved MAC that is not in the device list is cleared when the list starts, reusing the
		// login data from the first open.
		Robolectric.buildActivity(RInfraSiteList.class).setup();
		assertEquals("", RInfraCommon.getInstance().mPrefAutoConnect);
	}

	private static String scan(RInfraSiteList list, String qr) throws Exception {
		list.findViewById(R.id.add_device).performClick();
		// ok confirms the dialog the add button shows before the scanner starts.
		ok();
		Intent scanner = shadowOf(list).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
		// The scanned text comes back in the SCAN_RESULT extra.
		shadowOf(list).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
		return CloudHelper.alert();
	}

	@Test
	public void addDeviceByQrRegistersItAndLogsInAgain() throws Exception {
		RInfraSiteList list = CloudHelper.openSiteList("demo", "demo1234");
		// Upper-case hex without separators is accepted, and after registering the list shows the
		// new recorder at row 3.
		assertEquals(list.getString(R.string.rinfra_regist_success), scan(list, "001A2B3C4D03"));
		assertEquals("New Recorder", name(list, 3));
		assertEquals(3, RInfraCommon.getInstance().getLoginData().devices.size());
	}

	@Test
	public void addDeviceRefusesUnknownAndOwnedMacs() throws Exception {
		RInfraSiteList list = CloudHelper.openSiteList("demo", "demo1234");
		// An unknown MAC and one refused for this user give different messages, and the list keeps
		// its two devices.
		assertEquals(list.getString(R.string.rinfra_add_fail_device), scan(list, "0a0b0c0d0e0f"));
		assertEquals(list.getString(R.string.rinfra_add_fail_user), scan(list, "00:1a:2b:3c:4d:04"));
		assertEquals(2, list.mDeviceItemList.size());
	}

	private static void menu(Activity list, int item) {
		row(list, 1).findViewById(R.id.btn_device_menu).performClick();
		shadowOf(dialog()).clickOnItem(item);
	}

	@Test
	public void deviceMenuRemoteSupportRenameInfoWebSetupMonitor() throws Exception {
		RInfraSiteList list = CloudHelper.openSiteList("demo", "demo1234");
		menu(list, 0);
		// Remote support asks for confirmation, and the server's as_remote flag follows each
		// choice.
		ok();
		assertEquals(list.getString(R.string.rinfra_asremote_success), CloudHelper.alert());
		assertTrue(mServer.device(FRONT).getBoolean("as_remote"));
		menu(list, 1);
		ok();
		assertEquals(list.getString(R.string.rinfra_asremote_close_success), CloudHelper.alert());
		assertFalse(mServer.device(FRONT).getBoolean("as_remote"));

		menu(list, 2);
		((EditText) dialog().findViewById(R.id.edit_id)).setText("Gate");
		ok();
		assertEquals(list.getString(R.string.rinfra_modify_success), CloudHelper.alert());
		assertEquals("Gate", name(list, 1));

		menu(list, 3);
		String info = CloudHelper.alert();
		// The info alert includes the MAC, the P2P address and the port after a dash.
		assertTrue(info, info.contains(FRONT) && info.contains("BOSSDEMO0001.p2p") && info.contains(" - 9000"));

		// web setup: the recorder's page through the server, with the key the server gave
		menu(list, 4);
		// The start follows the server's reply, so poll for it.
		CloudHelper.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent web = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The URL carries host, port 80, MAC, https_enable=0 and the dev_key currently on the
		// server record.
		assertEquals("https://" + RappManager.mRinfraServer + "/goMyWeb.jsp?ip=localhost&port=80&mac=" + FRONT
				+ "&https_enable=0&devkey=" + mServer.device(FRONT).getString("dev_key"), web.getDataString());

		menu(list, 5);
		assertEquals(DvrMonitorActivity.class.getName(), next(list));
		// The monitor connects under the new name, so the rename reached the data the menu builds
		// sites from.
		assertEquals("Gate", RappManager.getInstance().mDvrConnectSite.m_strName);
	}

	@Test
	public void connectionTypeChoiceIsKeptForTheNextLogin() throws Exception {
		RInfraSiteList list = CloudHelper.openSiteList("demo", "demo1234");
		// The Warehouse row hides its connection type button.
		assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.device_connecttype).getVisibility());
		row(list, 1).findViewById(R.id.device_connecttype).performClick();
		// Item 1 of the connection type dialog sets P2P.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("P2P", ((Button) row(list, 1).findViewById(R.id.device_connecttype)).getText().toString());

		// A fresh list logs in again, and live view then connects to the P2P address, so the
		// choice outlived the first list.
		list = CloudHelper.openSiteList("demo", "demo1234");
		row(list, 1).findViewById(R.id.device_liveview).performClick();
		assertEquals(DvrViewActivity.class.getName(), next(list));
		assertEquals("BOSSDEMO0001.p2p", RappManager.getInstance().mDvrConnectSite.m_strIP);
	}
}
