/*
 * Robolectric tests for the screens that keep device sites on the phone without a cloud login:
 * RInfraDdnsList, RInfraDdnsEdit and the RInfraDdnsManager store behind them. Each test starts a
 * local DvrDevice server on its own port and clears the RappManager and RInfraDdnsManager
 * singletons by reflection, so no state carries over between tests. The tests drive the screens by
 * clicking views and reading the latest dialog. Persistence is checked by nulling
 * mInstanceDdnsManager and calling store() again, which gives the sites as loaded back from
 * ddnssite.json.
 */
package com.ObviMex.rinfra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.ObviMex.*;
import com.ObviMex.setting.PasswdActivity;
import com.ObviMex.site.DvrSite;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rifatron.sdk.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RInfraDdnsTest {
	/**
	 * Device server started fresh in setUp and stopped in tearDown, so each test scans a device
	 * that is listening.
	 */
	standin.DvrDevice mDevice;
	/**
	 * mPort is kept as text because it is typed into the port field. mUid uses nanoTime so each
	 * test's device gets a uid of its own, which the p2p test then uses as the host.
	 */
	String mPort, mUid = "dev" + System.nanoTime();

	/**
	 * Nulling mContext, mIntroIntent and the manager singleton makes the next getInstance bind to
	 * this test's application rather than one left over from an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		set(RappManager.class, RappManager.getInstance(), "mContext", null);
		set(RappManager.class, RappManager.getInstance(), "mIntroIntent", null);
		set(RInfraDdnsManager.class, null, "mInstanceDdnsManager", null);
		RappManager.mPasswdCount = 0;
		DvrManager.getInstance().stopDvr();
		// The device accepts admin/secret and reports MAC aa:bb:cc:dd:ee:ff, which the first test
		// expects stored after the scan as AABBCCDDEEFF.
		mDevice = new standin.DvrDevice("admin", "secret", "aa:bb:cc:dd:ee:ff", 4, 2, "1.0", new String[0], mUid);
		mPort = "" + mDevice.start();
	}

	@After
	public void tearDown() {
		mDevice.stop();
	}

	/**
	 * The class is passed separately so static fields can be set with o null, as is done for
	 * mInstanceDdnsManager.
	 */
	static void set(Class<?> c, Object o, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	/**
	 * Polls every 20 ms for up to 5 s. The looper is idled before each check so posted callbacks
	 * and dialogs get to run, and the condition is tested before the deadline assert, so a
	 * condition that turns true on the last pass still succeeds.
	 */
	static void waitFor(BooleanSupplier cond) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * After mInstanceDdnsManager is nulled, this builds a new manager, which the tests use to see
	 * what was saved to the file.
	 */
	static RInfraDdnsManager store() {
		return RInfraDdnsManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Adds a site straight through the manager, skipping the edit screen. With sha true it stores
	 * the SHA-256 of pw and sets m_sha256pw, the same form the first test expects from the edit
	 * screen.
	 */
	static void storeSite(String name, String pw, boolean sha) {
		DvrSite s = new DvrSite();
		s.m_strName = name;
		s.m_strIP = "127.0.0.1";
		s.m_strID = "admin";
		s.m_strPW = sha ? RappManager.sha256String(pw) : pw;
		s.m_sha256pw = sha;
		store().addSite(s, RuntimeEnvironment.getApplication());
	}

	static RInfraDdnsList list() {
		return Robolectric.buildActivity(RInfraDdnsList.class).setup().get();
	}

	/**
	 * Builds the activity from the intent that `from` last started, so it receives the same extras
	 * the app put there.
	 */
	static RInfraDdnsEdit next(Activity from) {
		return Robolectric.buildActivity(RInfraDdnsEdit.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	static RInfraDdnsEdit addScreen(RInfraDdnsList list) {
		list.findViewById(R.id.add_device).performClick();
		return next(list);
	}

	/**
	 * Row 0 of this adapter is the search row, so stored sites start at row 1; the search test
	 * counts 4 rows for 3 sites.
	 */
	static ListAdapter rows(RInfraDdnsList list) {
		return ((ListView) list.findViewById(R.id.listview)).getAdapter();
	}

	/**
	 * Opens the menu of one row and clicks an entry; the tests use item 0 to modify and item 1 to
	 * delete.
	 */
	static void rowMenu(RInfraDdnsList list, int row, int item) {
		rows(list).getView(row, null, null).findViewById(R.id.btn_device_menu).performClick();
		shadowOf(latest()).clickOnItem(item);
	}

	/**
	 * The order is name, IP, port, ID, password. fill sets all five, while fields reads back only
	 * the first four.
	 */
	static final int[] FIELDS = {R.id.DVR_Add_EditView_Name, R.id.DVR_Add_EditView_IP, R.id.DVR_Add_EditView_Port,
			R.id.DVR_Add_EditView_ID, R.id.DVR_Add_EditView_Password};

	static EditText field(Activity a, int i) {
		return (EditText) a.findViewById(FIELDS[i]);
	}

	static void fill(Activity a, String... v) {
		for (int i = 0; i < 5; i++) field(a, i).setText(v[i]);
	}

	/**
	 * Joins the first four fields with spaces and trims the result, for example "dvr.example
	 * dvr.example 9000 admin".
	 */
	static String fields(Activity a) {
		String s = "";
		for (int i = 0; i < 4; i++) s += field(a, i).getText() + " ";
		return s.trim();
	}

	// Clicks save: null once the screen finished, else the warning shown.
	static String save(Activity edit) throws Exception {
		// The dialog from before the click is saved so an older warning is not taken as the
		// answer. Progress dialogs are skipped because one shows while the scan runs.
		AlertDialog before = latest();
		edit.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
		waitFor(() -> edit.isFinishing() || (latest() != before
				&& !(latest() instanceof ProgressDialog)));
		// Null means the screen finished, which happens only when the site was accepted.
		return edit.isFinishing() ? null : shadowOf(latest()).getMessage().toString();
	}

	/**
	 * Blanking one field at a time must give the warning at the same index; for example, an empty
	 * port (index 2) gives no_port. After a valid save, the site shows at row 1, the file does not
	 * hold the name in plain text, and a reload gives the MAC found by the scan and the hashed
	 * password.
	 */
	@Test
	public void addSiteChecksFieldsScansAndStoresEncrypted() throws Exception {
		RInfraDdnsList list = list();
		RInfraDdnsEdit edit = addScreen(list);
		int[] warnings = {R.string.no_site_name, R.string.no_ip_host, R.string.no_port, R.string.no_user_name, R.string.no_password};
		String[] good = {"Shop", "127.0.0.1", mPort, "admin", "secret"};
		for (int i = 0; i < 5; i++) {
			String[] v = good.clone();
			v[i] = "";
			fill(edit, v);
			assertEquals(list.getString(warnings[i]), save(edit));
		}
		fill(edit, good);
		assertNull(save(edit));
		// Hands the edit screen's result to the list, as the system would, so the list refreshes
		// to show the new row.
		shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		assertEquals("Shop", ((DvrSite) rows(list).getItem(1)).m_strName);

		byte[] file = Files.readAllBytes(new File(list.getFilesDir(), "ddnssite.json").toPath());
		assertFalse(new String(file).contains("Shop"));
		set(RInfraDdnsManager.class, null, "mInstanceDdnsManager", null);
		DvrSite s = store().getSite(0);
		assertEquals("Shop AABBCCDDEEFF " + RappManager.sha256String("secret") + " true",
				s.m_strName + " " + s.m_Mac + " " + s.m_strPW + " " + s.m_sha256pw);
	}

	/**
	 * A wrong password shows code 1, a port with nothing listening shows code -1, and an unknown
	 * p2p host shows the message with no code. The last part uses a server that accepts but never
	 * answers: Back on the progress dialog must send QUIT, close the dialog without raising a new
	 * one, and keep the screen open.
	 */
	@Test
	public void scanFailuresShowCodeAndBackStopsTheScan() throws Exception {
		RInfraDdnsEdit edit = addScreen(list());
		String fail = edit.getString(R.string.connect_fail);
		fill(edit, "Shop", "127.0.0.1", mPort, "admin", "wrong");
		assertEquals(fail + "\n code : 1", save(edit));
		// Binding to port 0 and closing at once leaves a port number that nothing listens on.
		ServerSocket free = new ServerSocket(0);
		free.close();
		fill(edit, "Shop", "127.0.0.1", "" + free.getLocalPort(), "admin", "secret");
		assertEquals(fail + "\n code : -1", save(edit));
		fill(edit, "Shop", "nobody.p2p", "", "admin", "secret");
		assertEquals(fail, save(edit));

		// The socket timeout makes accept or readLine fail after 5 s instead of hanging the test
		// if the app never connects or writes.
		try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			mute.setSoTimeout(5000);
			fill(edit, "Shop", "127.0.0.1", "" + mute.getLocalPort(), "admin", "secret");
			edit.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
			BufferedReader in = new BufferedReader(new InputStreamReader(mute.accept().getInputStream()));
			// Checks that the scan reached the point of sending its login before it is cancelled.
			assertEquals("LOGIN admin secret 0 0 live", in.readLine());
			AlertDialog progress = latest();
			progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("QUIT", in.readLine());
			waitFor(() -> !progress.isShowing());
			// The same dialog is still the latest one, so cancelling raised no warning.
			assertSame(progress, latest());
			assertFalse(edit.isFinishing());
		}
	}

	/**
	 * Saving with only the name changed keeps the stored hash and flag of "old". Typing "new" into
	 * the password field stores its hash. s is read again without a reload, so the edit updates
	 * the object the manager holds.
	 */
	@Test
	public void modifyKeepsPlaceholderPasswordAndHashesANewOne() throws Exception {
		storeSite("Shop", "old", true);
		RInfraDdnsList list = list();
		rowMenu(list, 1, 0);
		RInfraDdnsEdit edit = next(list);
		field(edit, 0).setText("Shop 2");
		assertNull(save(edit));
		DvrSite s = store().getSite(0);
		assertEquals("Shop 2 " + RappManager.sha256String("old") + " true", s.m_strName + " " + s.m_strPW + " " + s.m_sha256pw);
		rowMenu(list, 1, 0);
		edit = next(list);
		field(edit, 4).setText("new");
		assertNull(save(edit));
		assertEquals(RappManager.sha256String("new"), s.m_strPW);
	}

	/**
	 * Of "Front CAM", "Back door" and "cam2", the search "cam" matches two regardless of case,
	 * giving 3 rows with the search row. Cancel brings back all 4. Deleting row 1 after confirming
	 * leaves 2 sites in the reloaded file, with "Back door" first.
	 */
	@Test
	public void searchCancelAndDeletePersistingAfterRestart() throws Exception {
		for (String n : new String[] {"Front CAM", "Back door", "cam2"})
			storeSite(n, "pw", false);
		RInfraDdnsList list = list();
		View search = rows(list).getView(0, null, null);
		EditText text = search.findViewById(R.id.search_text);
		text.setText("cam");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(3, rows(list).getCount());
		assertEquals("cam2", ((DvrSite) rows(list).getItem(2)).m_strName);
		search.findViewById(R.id.search_cancel).performClick();
		assertEquals(4, rows(list).getCount());

		rowMenu(list, 1, 1);
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rows(list).getCount());
		set(RInfraDdnsManager.class, null, "mInstanceDdnsManager", null);
		assertEquals(2, store().mSiteArray.size());
		assertEquals("Back door", store().getSite(0).m_strName);
	}

	/**
	 * The file is written with cipherCFBEnc, the same cipher the manager's file is checked
	 * against. The first entry lacks "mac" and "sha256pw" and must still load. After a site is
	 * added and the file is reloaded, the order is Old9000 New9001 Third0, with port 0 because
	 * storeSite sets none.
	 */
	@Test
	public void siteEntryWithoutSomeKeysKeptThroughLoadAndSave() throws Exception {
		byte[] b = ("{\"siteList\":[{\"name\":\"Old\",\"ip\":\"127.0.0.1\",\"port\":9000,\"id\":\"admin\",\"pw\":\"pw\"},"
				+ "{\"name\":\"New\",\"ip\":\"::1\",\"port\":9001,\"id\":\"admin\",\"pw\":\"pw\",\"mac\":\"\",\"sha256pw\":false}]}").getBytes();
		RappManager.cipherCFBEnc(b, 0, b.length);
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("ddnssite.json").toPath(), b);
		storeSite("Third", "pw", false);
		set(RInfraDdnsManager.class, null, "mInstanceDdnsManager", null);
		String names = "";
		for (DvrSite s : store().mSiteArray) names += s.m_strName + s.m_iPort + " ";
		assertEquals("Old9000 New9001 Third0 ", names);
	}

	/**
	 * Builds the code the edit screen accepts from a scan: JSON with domain, p2p, port and id,
	 * encrypted in place with cipherStringEnc, then Base64 on a single line. port is an Object so
	 * a test can pass "" to make a code invalid.
	 */
	static String qr(String domain, String p2p, Object port) throws Exception {
		byte[] b = new JSONObject().put("domain", domain).put("p2p", p2p).put("port", port).put("id", "admin")
				.toString().getBytes("UTF-8");
		RappManager.cipherStringEnc(b, 0, b.length);
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/**
	 * Camera and storage permissions are granted first so the menu starts its activity without
	 * asking. The started intent is returned so the test can answer it; item 0 is the camera and
	 * item 1 the album.
	 */
	static Intent qrMenu(RInfraDdnsEdit edit, int item) {
		shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		edit.findViewById(R.id.btn_qrcode).performClick();
		shadowOf(latest()).clickOnItem(item);
		return shadowOf(edit).getNextStartedActivity();
	}

	/**
	 * With an empty p2p value, both name and IP take the domain. Plain text, or a code whose port
	 * is "", must give unknown_qr_code.
	 */
	@Test
	public void qrByCameraFillsFieldsAndBadCodeWarns() throws Exception {
		RInfraDdnsEdit edit = addScreen(list());
		shadowOf(edit).receiveResult(qrMenu(edit, 0), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr("dvr.example", "", 9000)));
		assertEquals("dvr.example dvr.example 9000 admin", fields(edit));
		for (String bad : new String[] {"not a site code", qr("dvr.example", "", "")}) {
			shadowOf(edit).receiveResult(qrMenu(edit, 0), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", bad));
			assertEquals(edit.getString(R.string.unknown_qr_code), shadowOf(latest()).getMessage());
		}
	}

	// Robolectric's getBitmap gives a blank bitmap; this reads the resolver as Android does.
	@Implements(MediaStore.Images.Media.class)
	public static class ShadowMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws Exception {
			return BitmapFactory.decodeStream(cr.openInputStream(url));
		}
	}

	/**
	 * A 900x600 QR image is rotated 90 degrees and passed in through the album, so decoding must
	 * cope with a turned picture. A code that has both a domain and a p2p host gives a choice
	 * dialog listing both, and picking item 1 fills the fields with the p2p host.
	 */
	@Test
	@Config(shadows = ShadowMedia.class)
	public void qrByAlbumRotatedImageOffersEachAddress() throws Exception {
		RInfraDdnsEdit edit = addScreen(list());
		BitMatrix m = new QRCodeWriter().encode(qr("dvr.example", "abc.p2p", 9000), BarcodeFormat.QR_CODE, 900, 600);
		int[] px = new int[900 * 600];
		// Pixel i lies at x = i % 900, y = i / 900; for example, i = 901 is (1, 1). Set modules
		// become opaque black and the rest opaque white.
		for (int i = 0; i < px.length; i++) px[i] = m.get(i % 900, i / 900) ? 0xff000000 : 0xffffffff;
		Matrix turn = new Matrix();
		turn.postRotate(90);
		Bitmap img = Bitmap.createBitmap(Bitmap.createBitmap(px, 900, 600, Bitmap.Config.ARGB_8888), 0, 0, 900, 600, turn, true);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		img.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Registering the stream on this URI lets ShadowMedia.getBitmap decode the PNG when the
		// screen loads the picked image.
		Uri uri = Uri.parse("content://media/7");
		shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(edit).receiveResult(qrMenu(edit, 1), Activity.RESULT_OK, new Intent().setData(uri));
		AlertDialog choice = latest();
		assertArrayEquals(new CharSequence[] {"dvr.example", "abc.p2p"}, shadowOf(choice).getItems());
		shadowOf(choice).clickOnItem(1);
		assertEquals("abc.p2p abc.p2p 9000 admin", fields(edit));
	}

	/**
	 * Opening the list must store a p2p uid containing mP2PServer, together with a password, and
	 * the uid must look up with result 0. A site whose IP is a p2p host then saves with an empty
	 * port, and the IP is stored as typed.
	 */
	@Test
	public void p2pRegistrationAndP2pSiteWithoutPort() throws Exception {
		RInfraDdnsList list = list();
		SharedPreferences pref = list.getSharedPreferences("p2p_shore", 0);
		String uid = pref.getString("p2p_uid2", "");
		assertTrue(uid.contains(RappManager.mP2PServer));
		assertFalse(pref.getString("p2p_pw2", "").isEmpty());
		assertEquals(0, Rfnet.p2pLookup(uid));

		RInfraDdnsEdit edit = addScreen(list);
		fill(edit, "P2P", mUid + ".p2p", "", "admin", "secret");
		assertNull(save(edit));
		assertEquals(mUid + ".p2p", store().getSite(0).m_strIP);
	}

	/**
	 * With the app password enabled, both screens must start PasswdActivity. mPasswdCount is
	 * zeroed before each screen so the first does not affect the second.
	 */
	@Test
	public void ddnsScreensAskForTheAppPassword() {
		RappManager.getInstance().mPrefPasswdEnable = true;
		for (Class<? extends Activity> c : java.util.Arrays.asList(RInfraDdnsList.class, RInfraDdnsEdit.class)) {
			RappManager.mPasswdCount = 0;
			Activity a = Robolectric.buildActivity(c, new Intent().putExtra("index", -1)).setup().get();
			assertEquals(PasswdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
