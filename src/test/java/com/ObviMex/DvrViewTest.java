/*
 * Robolectric tests of the recorder viewer, run against a standin.DvrDevice that listens on a
 * local port. setUp resets RappManager and RInfraCommon state, and each test reaches
 * DvrViewActivity the way the DDNS list does. Each test then polls the main looper until the drawn
 * bitmap, an alert, or the requests the device received show the expected effect. The tests cover
 * overlays and channel switching, refusing a different MAC or a wrong password, listen and talk
 * audio, push-time playback and the record-day calendar, screen recording consent, monitor mode
 * and the auto-connect box.
 */
package com.ObviMex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.*;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.ObviMex.calendar.CustomCalendar;
import com.ObviMex.rinfra.*;
import com.ObviMex.site.DvrSite;
import com.rifatron.sdk.DvrManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DvrViewTest {
	static final String MAC = "aa:bb:cc:dd:ee:ff", AUDIO = android.Manifest.permission.RECORD_AUDIO;
	/**
	 * CH0 is the pixel value expected from the first channel's frame; marks counts pixels that
	 * differ from it.
	 */
	static final int CH0 = 0xFF3050A0;
	RappManager mRm = RappManager.getInstance();
	standin.DvrDevice mDevice;
	int mPort;
	/**
	 * Months are zero-based in GregorianCalendar, so mDay15 is the 15th of the first month and
	 * mNext16 the 16th of the month after it.
	 */
	Calendar mDay15, mNext16;

	@Before
	public void setUp() throws Exception {
		// The intro intent and the DDNS manager singleton are cleared, the singleton by
		// reflection, so each test starts from a fresh state.
		mRm.setIntroIntent(null);
		set(null, "mInstanceDdnsManager", null);
		// Overlays start off so the corner regions begin unmarked.
		mRm.mPrefCamTitle = mRm.mPrefDisTime = mRm.mPrefDisIcon = mRm.mPrefDisBps = false;
		// Null login data leaves the app without a cloud login.
		RInfraCommon.getInstance().setLoginData("", "", null);
		DvrManager.getInstance().stopDvr();
		mDay15 = new GregorianCalendar(2026, 0, 15);
		mNext16 = new GregorianCalendar(2026, 1, 16);
		mDevice = new standin.DvrDevice("admin", "secret", MAC, 2, 2, "1.0",
				new String[] {"2026-01-15", "2026-01-31", "2026-02-16"}, null);
		// start returns the port that site() points the viewer at.
		mPort = mDevice.start();
	}

	@After
	public void tearDown() {
		mDevice.stop();
	}

	static void set(Object o, String name, Object v) throws Exception {
		// A null object means a static field of RInfraDdnsManager; otherwise a field declared on
		// the object's own class, not on a superclass.
		Field f = (o == null ? RInfraDdnsManager.class : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	static void waitFor(BooleanSupplier cond) throws Exception {
		// Polls every 20 ms and idles the main looper so posted UI work runs; the test fails after
		// 5 seconds.
		for (long end = System.currentTimeMillis() + 5000; !cond.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	DvrSite site(String mac, String pw) {
		DvrSite s = new DvrSite();
		s.m_strIP = "127.0.0.1";
		s.m_iPort = mPort;
		s.m_strID = "admin";
		// The hash is stored and m_sha256pw is set, so the site carries an already-hashed
		// password.
		s.m_strPW = RappManager.sha256String(pw);
		s.m_sha256pw = true;
		s.m_Mac = mac;
		return s;
	}

	// From the DDNS list: gotoDvrSite (how 0), a row's live button (1), gotoDvrMonitorSite (2).
	DvrViewActivity go(DvrSite s, Date play, int how) throws Exception {
		set(mRm, "mContext", null);
		set(mRm, "mGotoDvrTime", 0L);
		// The site is added to the DDNS manager only for the row-button path, before the list is
		// built.
		Application app = RuntimeEnvironment.getApplication();
		if (how == 1)
			RInfraDdnsManager.getInstance(app).addSite(s, app);
		RInfraDdnsList list = Robolectric.buildActivity(RInfraDdnsList.class).setup().get();
		// The row at adapter position 1 is taken as the added site's row.
		if (how == 1)
			((ListView) list.findViewById(R.id.listview)).getAdapter().getView(1, null, null)
					.findViewById(R.id.device_liveview).performClick();
		else if (how == 2)
			mRm.gotoDvrMonitorSite(s);
		else
			mRm.gotoDvrSite(s, play);
		// Whatever activity the list started is built from that intent, so the viewer gets the
		// same extras.
		Intent i = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity((Class<DvrViewActivity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	DvrViewActivity live() throws Exception {
		var v = go(site(MAC, "secret"), null, 0);
		// A bitmap 640 pixels wide is taken as the first live frame.
		waitFor(() -> bitmap(v).getWidth() == 640);
		return v;
	}

	static Bitmap bitmap(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.dvr_image)).getDrawable()).getBitmap();
	}

	// pixels of region r (x0, y0, x1, y1) not of the frame colour
	static int marks(Activity a, int... r) {
		// The region is half-open, so {0, 0, 300, 40} checks 300 × 40 = 12000 pixels.
		int n = 0;
		for (int x = r[0]; x < r[2]; x++)
			for (int y = r[1]; y < r[3]; y++)
				n += bitmap(a).getPixel(x, y) != CH0 ? 1 : 0;
		return n;
	}

	static String alert() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Reset so the next alert() call waits for a new dialog instead of returning this one.
		ShadowAlertDialog.reset();
		return msg;
	}

	@Test
	public void liveFramesOverlaysAndChannel() throws Exception {
		// The upper-case form without colons is expected to match MAC.
		var v = go(site("AABBCCDDEEFF", "secret"), null, 1);
		// No login data is set, so the auto-connect box is hidden.
		assertEquals(View.GONE, v.findViewById(R.id.auto_connect).getVisibility());
		waitFor(() -> bitmap(v).getPixel(320, 240) == CH0);
		// Four corner strips where the overlays are drawn: none is marked with the prefs off, and
		// each becomes marked after they are turned on, with no reconnect.
		int[][] regions = {{0, 0, 300, 40}, {0, 440, 300, 480}, {440, 0, 640, 40}, {560, 440, 640, 480}};
		for (int[] r : regions)
			assertEquals(0, marks(v, r));
		mRm.mPrefCamTitle = mRm.mPrefDisTime = mRm.mPrefDisIcon = mRm.mPrefDisBps = true;
		for (int[] r : regions)
			waitFor(() -> marks(v, r) > 0);
		v.findViewById(R.id.btn_channel).performClick();
		// The channel button switches the centre pixel to the other channel's frame value.
		waitFor(() -> bitmap(v).getPixel(320, 240) == 0xFF7070B0);
	}

	@Test
	public void otherMacAndConnectFailureRefused() throws Exception {
		var v = go(site("112233445566", "secret"), null, 1);
		assertEquals(v.getString(R.string.dvr_mac_differs), alert());
		// A negative handle means no connection was kept after the refusal.
		assertTrue(DvrManager.getInstance().getDvrHandle() < 0);
		assertSame(RappManager.getBitmapNovideo(v), bitmap(v));
		go(site(MAC, "wrong"), null, 0);
		// A wrong password is reported as a connect failure with code 1.
		assertEquals(v.getString(R.string.connect_fail) + "\n code : 1", alert());
	}

	@Test
	public void listenWithSpeakerIconAndTalkReachingRecorder() throws Exception {
		// The audio source returns a full buffer every 20 ms, so the talk path has samples to
		// send.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
				SystemClock.sleep(20);
				return len;
			}
		});
		var v = live();
		v.findViewById(R.id.btn_listen).performClick();
		// The speaker icon appears in the bottom-right region while listening.
		waitFor(() -> mRm.mIsStartAudio && marks(v, 600, 440, 640, 480) > 0);
		v.findViewById(R.id.btn_listen).performClick();
		assertFalse(mRm.mIsStartAudio);
		ToggleButton talk = v.findViewById(R.id.btn_talk);
		talk.performClick();
		shadowOf(v.getApplication()).grantPermissions(AUDIO);
		// Request code 1000 with result 0, PERMISSION_GRANTED, completes the talk start.
		v.onRequestPermissionsResult(1000, new String[] {AUDIO}, new int[] {0});
		waitFor(() -> mDevice.getTalkBytes() > 0);
		talk.performClick();
		waitFor(() -> mRm.mTwoWayAudioThread == null);
	}

	@Test
	public void pushTimeThenRecordDaysPlayAndLive() throws Exception {
		// 12 × 3600000 = 43200000 ms, which is noon of mDay15.
		long noon = mDay15.getTimeInMillis() + 12 * 3600000L;
		var v = go(site(MAC, "secret"), new Date(noon), 0);
		// Opened with a push time, the viewer plays from exactly that moment.
		waitFor(() -> mDevice.getLastPlayTime() == noon);
		v.findViewById(R.id.btn_playback).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		Button play = d.findViewById(R.id.btn_play);
		waitFor(play::isEnabled);
		GridView grid = d.findViewById(R.id.gridView_CustomCalendar);
		// The cell holding "1" is the month's first day, so day d sits at that position plus d −
		// 1.
		int first = ((ArrayAdapter<String>) grid.getAdapter()).getPosition("1");
		// Idling lets the grid lay out its child views before one is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		// the played day's cell, as the grid shows it, looks picked
		assertTrue(grid.getChildAt(first + 14 - grid.getFirstVisiblePosition())
				.findViewById(R.id.txt_Cell_CustomCalendar).isSelected());
		java.util.function.IntConsumer pick = day -> grid.performItemClick(null,
				((ArrayAdapter<String>) grid.getAdapter()).getPosition("1") + day - 1, 0);
		Runnable pick16 = () -> pick.accept(16);
		pick16.run();
		shadowOf(Looper.getMainLooper()).idle();
		// The 16th is not among the device's days for this month, so play stays disabled.
		assertFalse(play.isEnabled());
		// the month's last day counts too
		pick.accept(31);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(play.isEnabled());
		// the next month's record days (the 16th) are asked for
		d.findViewById(R.id.btn_CustomCalendar_Next).performClick();
		pick16.run();
		waitFor(play::isEnabled);
		play.performClick();
		// Play starts at the start of the picked day, mNext16.
		waitFor(() -> mDevice.getLastPlayTime() == mNext16.getTimeInMillis());
		v.findViewById(R.id.btn_playback).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_live).performClick();
		// Going back to live resets the device's last play time to 0.
		waitFor(() -> mDevice.getLastPlayTime() == 0);
		// built in code, it shows the previous month's last days in the leading cells
		CustomCalendar c = new CustomCalendar(v);
		// Month index 11 is December, and its first cell shows the previous month's 29th.
		c.setDate(new GregorianCalendar(2026, 11, 15));
		GridView g = c.findViewById(R.id.gridView_CustomCalendar);
		assertEquals("29", ((TextView) g.getAdapter().getView(0, null, g).findViewById(R.id.txt_Cell_CustomCalendar)).getText());
	}

	@Test
	public void screenRecording() throws Exception {
		var v = live();
		Button rec = v.findViewById(R.id.btn_rec);
		rec.performClick();
		Intent consent = shadowOf(v).getNextStartedActivity();
		// Result -1 is RESULT_OK, but without a projection the recording fails with an alert.
		shadowOf(v).receiveResult(consent, -1, new Intent());
		assertTrue(alert().startsWith(v.getString(R.string.dvr_rec_fail)));
		// a projection granted, as the consent screen hands it
		Binder token = new Binder();
		// The Binder carries a proxy IMediaProjection whose methods all return null, which is
		// enough for the recorder to start.
		token.attachInterface((IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IMediaProjection.class}, (p, m, a) -> null), IMediaProjection.class.getName());
		rec.performClick();
		shadowOf(v).receiveResult(consent, -1, new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token));
		assertEquals(v.getString(R.string.dvr_rec_stop), rec.getText());
		rec.performClick();
		// The saved message names the app's files directory.
		assertTrue(alert().startsWith(v.getString(R.string.dvr_rec_saved, v.getFilesDir())));
	}

	@Test
	public void monitor() throws Exception {
		var v = go(site(MAC, "secret"), null, 2);
		// Monitor mode hides the button bar, and the device sees the "monitor" mode.
		assertEquals(View.GONE, v.findViewById(R.id.dvr_buttons).getVisibility());
		waitFor(() -> bitmap(v).getWidth() == 640 && bitmap(v).getPixel(320, 240) == CH0);
		assertEquals("monitor", mDevice.getLastMode());
	}

	@Test
	public void autoConnectToggle() throws Exception {
		RInfraCommon rc = RInfraCommon.getInstance();
		var login = new RInfraCommon.RspLogin();
		login.devices.add(new RInfraCommon.RspDeviceItem());
		login.devices.get(0).mac_address = MAC;
		rc.setLoginData("demo", "pw", login);
		// An empty value clears any auto-connect device before the viewer opens.
		rc.saveAutoConnect("");
		CheckBox auto = live().findViewById(R.id.auto_connect);
		assertEquals(View.VISIBLE, auto.getVisibility());
		auto.performClick();
		// Checking the box saves this device's MAC as the auto-connect device, and unchecking
		// clears it to "".
		assertEquals(MAC, rc.mPrefAutoConnect);
		auto.performClick();
		assertEquals("", rc.mPrefAutoConnect);
		rc.saveAutoConnect(MAC);
		// A new viewer reads the saved MAC and shows the box checked.
		assertTrue(((CheckBox) live().findViewById(R.id.auto_connect)).isChecked());
	}
}
