/*
 * Holds app-wide state for the viewer in a singleton that is created on first use. Static fields
 * carry per-package server settings and feature bits, and instance fields carry display
 * preferences, the site handed to the viewer screens, and audio playback and two-way talk capture.
 * packageSetFlag chooses servers from the package id, and the first setContext then works out the
 * date-field order and starts the P2P layer with the server chosen there, so the package has to be
 * set before that first setContext. The static AES helpers use the key and IV that Rfnet supplies
 * when the instance is first built. For talk, microphone samples go through a worker thread that
 * mu-law encodes them into 640-byte packets for DvrManager.
 */
package com.ObviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.ObviMex.setting.PasswdActivity;
import com.ObviMex.site.DvrSite;
import com.rifatron.sdk.DvrManager;
import com.rifatron.sdk.Rfnet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RappManager {
	/**
	 * Values returned by getSiteType.
	 */
	public final static int SITE_TYPE_IP = 0;
	public final static int SITE_TYPE_DOMAIN = 1;
	public final static int SITE_TYPE_P2P = 2;

	/**
	 * Package ids; any id above 100 takes the Rinfra branch of packageSetFlag, and ids of 100 or
	 * less only get the default P2P and push servers.
	 */
	public final static int PACKAGE_SMARTEYES_PRO = 0;
	public final static int PACKAGE_CCTVSMARTVIWER = 1;
	public final static int PACKAGE_NETERA = 2;
	public final static int PACKAGE_EOSIIMobile = 3;
	public final static int PACKAGE_MYCAMA = 4;
	public final static int PACKAGE_OLLEHCCTV2 = 5;
	public final static int PACKAGE_KNYACT = 11;
	public final static int PACKAGE_NSOK = 12;
	public final static int PACKAGE_AONETOP = 13;
	public final static int PACKAGE_HTCCTV = 14;
	public final static int PACKAGE_ADT = 15;

	public final static int PACKAGE_NETUS = 101;
	public final static int PACKAGE_KPSKT = 102;
	public final static int PACKAGE_AURATEC3 = 103;
	public final static int PACKAGE_ACATCH2 = 104;
	public final static int PACKAGE_KPSCCTV = 105;
	public final static int PACKAGE_NETUSDEMO = 106;
	public final static int PACKAGE_NETUSDEV = 107;
	public final static int PACKAGE_ATVIEW = 108;
	public final static int PACKAGE_SAFEALLPRO = 109;
	public final static int PACKAGE_BLUEVISION = 110;
	public final static int PACKAGE_BNS = 111;
	public final static int PACKAGE_EVENTSPIDER = 112;
	public final static int PACKAGE_SCCTV = 113;
	public final static int PACKAGE_CMNOBH = 114;
	public final static int PACKAGE_CMSECU = 115;
	public final static int PACKAGE_HCN = 116;
	public final static int PACKAGE_SEJONG = 117;
	public final static int PACKAGE_DRCCTV = 118;
	public final static int PACKAGE_MODYEYE = 119;
	public final static int PACKAGE_JSSMOBILE = 120;
	public final static int PACKAGE_TRUEEYESVIEWER = 121;
	public final static int PACKAGE_AONECCTV = 122;
	public final static int PACKAGE_BOSS = 123;

	/**
	 * Bit flags ORed into mRinfraOtp, e.g. LOGIN | FIND_PW gives 0x03.
	 */
	public final static int OTP_BITSET_LOGIN = 0x01;
	public final static int OTP_BITSET_FIND_PW = 0x02;
	public final static int OTP_BITSET_FIREBASE = 0x04;

	/**
	 * Values of mTimeLocale, chosen by resetTimeLocale from the order of the fields in the
	 * locale's long date format.
	 */
	public final static int TIME_LOCALE_D_M_Y = 0;
	public final static int TIME_LOCALE_M_D_Y = 1;
	public final static int TIME_LOCALE_Y_M_D = 2;

	/**
	 * Keys inside the "p2p_shore" preferences file where netp2p_start keeps the generated P2P uid
	 * and password.
	 */
	private final static String P2P_UID = "p2p_uid2";
	private final static String P2P_PW = "p2p_pw2";

	private static RappManager mInstanceRappManager = null;

	/**
	 * Filled in place by Rfnet getAppKey when getInstance first builds the instance; the lengths
	 * match a 256-bit AES key and one 16-byte block IV.
	 */
	public static byte[] AES_KEY = new byte[32];
	public static byte[] AES_IV = new byte[16];

	/**
	 * Count of started activities kept by activityStart and activityStop; 0 means none is running,
	 * so the next start may ask for the password, and -1 is set by passwdSuccess.
	 */
	public static int mPasswdCount = 0;

	/**
	 * Stays -1 until packageSetFlag runs; repeating the same value returns early without touching
	 * the server fields.
	 */
	public static int mPackage = -1;

	public static String mP2PServer = "";
	public static String mPushServer = "";

	/**
	 * packageSetFlag only ever sets these to true, so after a change to another package the flags
	 * set for an earlier package stay on.
	 */
	public static boolean mUseRinfra = false;
	public static boolean mEnableOSS = false;
	public static boolean mEnableIPC = false;

	public static String mRinfraServer = "";
	public static int mRinfraOtp = 0;
	public static String mRinfraAsCallNum = "";
	public static String mRinfraContactUsNum = "";
	public static int mRinfraSigmaDdns = 0;
	public static boolean mRinfraSigmaDdnsSigmaLoginBtn = true;

	/**
	 * The viewer activities get the target site and start time from these fields, not from intent
	 * extras.
	 */
	public DvrSite mDvrConnectSite;
	public Date mConnectPlayTime;

	protected AudioRecord mAudioRecord;
	/**
	 * aencInit allocates this with as many shorts as the byte count returned by getMinBufferSize.
	 */
	protected short[] mAudioBuf;
	/**
	 * Volatile because the worker thread polls it: the loop goes on only while this field still
	 * points to that thread.
	 */
	public volatile Thread mTwoWayAudioThread;

	private Context mContext;
	/**
	 * Time in milliseconds of the last accepted navigation, shared by both gotoDvr methods for a
	 * one-second guard.
	 */
	private long mGotoDvrTime;

	public int m_nAudioMinBufferSize = 1280;
	/**
	 * Plays 8 kHz mono 16-bit PCM with a 1280 * 4 = 5120-byte stream buffer; audioOutput starts
	 * playback on first write.
	 */
	public AudioTrack m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
			8000, AudioFormat.CHANNEL_OUT_MONO,
			AudioFormat.ENCODING_PCM_16BIT, m_nAudioMinBufferSize * 4,
			AudioTrack.MODE_STREAM);

	// preference
	public boolean mPrefCamTitle = true;
	public boolean mPrefDisIcon = true;
	public boolean mPrefDisTime = true;
	public boolean mPrefDisBps = false;
	public boolean mPrefPasswdEnable = false;
	public String mPrefPasswdChange = "";

	/**
	 * One of the TIME_LOCALE constants, set by resetTimeLocale.
	 */
	public int mTimeLocale;

	public RappManager() {
		m_AudioTrack.setStereoVolume(1.0f, 1.0f);
	}

	/**
	 * Builds the instance on the first call and only then loads AES_KEY and AES_IV, so the cipher
	 * helpers must run after getInstance has been called once.
	 */
	public static RappManager getInstance() {
		if (mInstanceRappManager == null) {
			mInstanceRappManager = new RappManager();
			Rfnet.getInstance().getAppKey(AES_KEY, AES_IV);
		}
		return mInstanceRappManager;
	}

	/**
	 * Calls within one second of the last accepted one are dropped: with the last call at 5000 ms,
	 * a call at 5600 returns and one at 6000 goes through. setContext must have run first, because
	 * mContext starts the activity.
	 */
	public void gotoDvrSite(DvrSite dvrSite, Date connectPlayTime, int intentFlags) {
		long now = (new Date()).getTime();
		if (mGotoDvrTime < now && now < mGotoDvrTime + 1000) {
			return;
		}
		mGotoDvrTime = now;

		mDvrConnectSite = dvrSite;
		mConnectPlayTime = connectPlayTime;
		Intent intent = new Intent(mContext, DvrViewActivity.class);
		if (intentFlags != 0) {
			intent.setFlags(intentFlags);
		}
		mContext.startActivity(intent);
	}

	public void gotoDvrSite(DvrSite dvrSite, Date connectPlayTime) {
		gotoDvrSite(dvrSite, connectPlayTime, 0);
	}

	/**
	 * Uses the same guard field as gotoDvrSite, so a view call and a monitor call less than a
	 * second apart block each other; the play time is cleared for the monitor screen.
	 */
	public void gotoDvrMonitorSite(DvrSite dvrSite) {
		long now = (new Date()).getTime();
		if (mGotoDvrTime < now && now < mGotoDvrTime + 1000) {
			return;
		}
		mGotoDvrTime = now;

		mDvrConnectSite = dvrSite;
		mConnectPlayTime = null;
		Intent intent = new Intent(mContext, DvrMonitorActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Wraps the context in the Holo light dialog theme before building the dialog.
	 */
	public static AlertDialog.Builder makeAlert(Context context) {
		android.view.ContextThemeWrapper ctw = new android.view.ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Light_Dialog);
		return new AlertDialog.Builder(ctw);
	}

	/**
	 * Returns true only on API 23 or later when the permission was denied and a request was sent;
	 * the answer then comes to the activity's permission callback with requestCode. A granted
	 * permission, an older API or any exception returns false.
	 */
	public static boolean appCheckPermissionWithCode(Activity activity,
			String permission, int requestCode) {
		boolean result = false;

		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				int ret = activity.checkSelfPermission(permission);
				if (ret == PackageManager.PERMISSION_DENIED) {
					activity.requestPermissions(new String[] { permission },
							requestCode);
					result = true;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Uses 1000 as the request code.
	 */
	public static boolean appCheckPermission(Activity activity, String permission) {
		return appCheckPermissionWithCode(activity, permission, 1000);
	}

	/**
	 * Does nothing when no P2P server is set. A stored uid that does not contain the current
	 * server string is thrown away, and a new pair is fetched from Rfnet with a suffix of epoch
	 * seconds followed by mPackage, e.g. 1234 and 101 give "1234101".
	 */
	void netp2p_start(int package_value) {
		if (mP2PServer == null || mP2PServer.length() <= 0) {
			return;
		}
		SharedPreferences pref = mContext.getSharedPreferences("p2p_shore", Context.MODE_PRIVATE);
		String uid = "";
		String pw = "";

		uid = pref.getString(P2P_UID, uid);
		pw = pref.getString(P2P_PW, pw);
		if (uid.length() > 0) {
			Dlog.d("dvrlog", "P2P UID = " + uid);
			int ret = uid.indexOf(mP2PServer);
			if (ret < 0) { // p2p 변수가 사용자 아이디에 포함되어 있지 않을때 리셋
				uid = "";
				Dlog.d("dvrlog", "P2P UID reset");
			}
		}
		if (uid.length() == 0 || pw.length() == 0) {
			long nowSeconds = (new Date()).getTime() / 1000;
			String suffix = String.valueOf(nowSeconds) + String.valueOf(mPackage);

			Rfnet.NtilP2pUid p2pUid = new Rfnet.NtilP2pUid();
			p2pUid.p2p_server = mP2PServer;
			p2pUid.p2p_suffix = suffix;
			Rfnet.getInstance().ntilp2pGetUidPw(p2pUid);
			uid = p2pUid.str_uid;
			pw = p2pUid.str_pass;

			// If Rfnet gives back no uid or password, nothing is stored and P2P stays
			// uninitialized, because setContext calls this method only once.
			if (uid == null || pw == null || uid.length() == 0 || pw.length() == 0) {
				return;
			}

			SharedPreferences.Editor edit = pref.edit();
			edit.putString(P2P_UID, uid);
			edit.putString(P2P_PW, pw);
			// commit writes synchronously, so the pair is on disk before initialization starts.
			edit.commit();
		}

		Dlog.d("dvrlog", String.format("My uid = %s, server = %s", uid, mP2PServer));
		Rfnet.NtilP2pInit init = new Rfnet.NtilP2pInit();
		init.p2p_max = 5;
		init.p2p_server = mP2PServer;
		init.p2p_uid = uid;
		init.p2p_pw = pw;
		Rfnet.getInstance().ntilp2pInitialize(init, 0);
	}

	/**
	 * Static, so it can run before setContext. Every id above 100 gets the default Rinfra and P2P
	 * servers, and the switch then overrides the server and sets OTP bits. An unknown id above 100
	 * keeps the default server and leaves mRinfraOtp as it was. mPushServer is set only for ids of
	 * 100 or less.
	 */
	public static void packageSetFlag(int package_value) {
		if (RappManager.mPackage == package_value) {
			return;
		}

		RappManager.mPackage = package_value;

		if (RappManager.mPackage > 100) {
			mUseRinfra = true;

			mRinfraServer = "main.service-a.example";

			mP2PServer = "relay.service-b.example";
			// Each case sets the OTP bits and the tenant server, and some also set the call
			// numbers, OSS or IPC, or the sigma DDNS mode.
			switch (package_value) {
			case PACKAGE_NETUS:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant01.service-a.example";
				mRinfraSigmaDdns = 1;
				break;
			case PACKAGE_KPSKT:
				mRinfraOtp = OTP_BITSET_LOGIN | OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant02.example";
				mRinfraAsCallNum = "0800000001";
				mRinfraContactUsNum = "15000002";
				break;
			case PACKAGE_AURATEC3:
				mEnableIPC = true;
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant03.service-c.example";
				break;
			case PACKAGE_ACATCH2:
				mEnableOSS = true;
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant04.service-a.example";
				break;
			case PACKAGE_KPSCCTV:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant05.example";
				break;
			case PACKAGE_NETUSDEMO:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant06.service-d.example";
				mRinfraSigmaDdns = 1;
				break;
			case PACKAGE_NETUSDEV:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant07.service-a.example";
				mRinfraSigmaDdns = 1;
				break;
			case PACKAGE_ATVIEW:
				mEnableOSS = true;
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant08.service-a.example";
				break;
			case PACKAGE_SAFEALLPRO:
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant09.service-a.example";
				break;
			case PACKAGE_BLUEVISION:
				mEnableOSS = true;
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant10.service-a.example";
				break;
			case PACKAGE_BNS:
				mEnableOSS = true;
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant11.service-a.example";
				break;
			case PACKAGE_EVENTSPIDER:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant12.service-a.example";
				mRinfraAsCallNum = "0120000003";
				break;
			case PACKAGE_SCCTV:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant13.service-a.example";
				mRinfraSigmaDdns = 1;
				break;
			case PACKAGE_CMNOBH:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant14.service-a.example";
				break;
			case PACKAGE_CMSECU:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant15.service-a.example";
				break;
			case PACKAGE_HCN:
				mEnableOSS = true;
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant16.service-a.example";
				break;
			case PACKAGE_SEJONG:
				mRinfraOtp = OTP_BITSET_LOGIN | OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant17.service-a.example";
				mRinfraAsCallNum = "16000004";
				mRinfraContactUsNum = "16000004";
				break;
			case PACKAGE_DRCCTV:
				mEnableOSS = true;
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant18.service-a.example";
				break;
			case PACKAGE_MODYEYE:
				mEnableOSS = true;
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant19.service-a.example";
				break;
			case PACKAGE_JSSMOBILE:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant20.service-a.example";
				// The only package that sets sigma DDNS mode 2 and turns the sigma login button
				// off.
				mRinfraSigmaDdns = 2;
				mRinfraSigmaDdnsSigmaLoginBtn = false;
				break;
			case PACKAGE_TRUEEYESVIEWER:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant21.service-e.example";
				mRinfraSigmaDdns = 1;
				break;
			case PACKAGE_AONECCTV:
				mEnableOSS = true;
				mRinfraOtp = OTP_BITSET_FIND_PW;
				mRinfraServer = "tenant22.service-a.example";
				break;
			case PACKAGE_BOSS:
				mRinfraOtp = OTP_BITSET_FIREBASE;
				mRinfraServer = "tenant23.service-a.example";
				break;
			default:
				break;
			}
		} else {
			mP2PServer = "relay.service-b.example";
			mPushServer = "notify.service-a.example";
		}
	}

	/**
	 * True only for the KPSKT and SEJONG ids.
	 */
	public static boolean packageKpsGroup() {
		if (mPackage == RappManager.PACKAGE_KPSKT
			|| mPackage == RappManager.PACKAGE_SEJONG) {
			return true;
		}
		return false;
	}

	/**
	 * Each save method updates the field and writes the same key that loadPreferences reads;
	 * commit blocks until the write is done.
	 */
	public void savePrefCamTitle(Context context, boolean checked) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		mPrefCamTitle = checked;
		edit.putBoolean("cam_title", checked);
		edit.commit();
	}

	public void savePrefDisIcon(Context context, boolean checked) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		mPrefDisIcon = checked;
		edit.putBoolean("status_icon", checked);
		edit.commit();
	}

	public void savePrefDisTime(Context context, boolean checked) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		mPrefDisTime = checked;
		edit.putBoolean("display_time", checked);
		edit.commit();
	}

	public void savePrefDisBps(Context context, boolean checked) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		mPrefDisBps = checked;
		edit.putBoolean("display_bps", checked);
		edit.commit();
	}

	/**
	 * The defaults match the field initializers. The two password values are only read here, and
	 * this class never saves them.
	 */
	public void loadPreferences(Context context) {
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		mPrefCamTitle = pref.getBoolean("cam_title", true);
		mPrefDisIcon = pref.getBoolean("status_icon", true);
		mPrefDisTime = pref.getBoolean("display_time", true);
		mPrefDisBps = pref.getBoolean("display_bps", false);
		mPrefPasswdEnable = pref.getBoolean("passwd_enalbe", false);
		mPrefPasswdChange = pref.getString("passwd_change", "!!!!");
	}

	/**
	 * Loads the preferences before setting the package flags; setContext is still needed to start
	 * P2P.
	 */
	public void setPackage(int package_value, Context context) {
		loadPreferences(context);
		Dlog.d("dvrlog", "setPackage mPackage = " + package_value);
		packageSetFlag(package_value);
	}

	/**
	 * -1 marks a passed password check: the next activityStart sets it to 0 and then 1 without
	 * asking again.
	 */
	public static void passwdSuccess() {
		mPasswdCount = -1;
	}

	/**
	 * A pending intro intent wins: it is launched, the calling activity finishes, the count is
	 * left alone and false is returned. Otherwise the password screen opens only when no activity
	 * is counted, noPasswd is false and the password option is on. A first start goes from 0 to 1
	 * and prompts, and a start right after passwdSuccess goes from -1 to 1 and does not.
	 */
	public static boolean activityStart(Activity activity, boolean noPasswd) {
		if (RappManager.getInstance().mIntroIntent != null) {
			Intent intent = RappManager.getInstance().mIntroIntent;
			RappManager.getInstance().mIntroIntent = null;
			activity.startActivity(intent);
			activity.finish();
			return false;
		}

		boolean result = false;
		if (mPasswdCount == 0 && !noPasswd) {
			if (RappManager.getInstance().mPrefPasswdEnable) {
				Intent intent = new Intent(activity, PasswdActivity.class);
				activity.startActivity(intent);
				result = true;
			}
		}
		if (mPasswdCount == -1) {
			mPasswdCount = 0;
		}
		mPasswdCount++;
		return result;
	}

	/**
	 * Undoes activityStart's increment; the return value is always 0.
	 */
	public static int activityStop(Activity activity) {
		mPasswdCount--;
		return 0;
	}

	/**
	 * Decrypts data[off, off + len) in place, and the length stays the same because CFB is used
	 * without padding. Each call starts again from AES_IV, so a span must be decrypted with the
	 * same start and bounds used to encrypt it. On any exception the error is logged and data is
	 * left unchanged.
	 */
	public static void cipherCFBDec(byte[] data, int off, int len) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(AES_KEY, "AES");
			Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec,
					new IvParameterSpec(AES_IV));
			byte[] input = new byte[len];
			System.arraycopy(data, off, input, 0, len);
			byte[] encrypted = cipher.doFinal(input);
			System.arraycopy(encrypted, 0, data, off, len);
		} catch (Exception ex) {
			Dlog.d("dvrlog", "cipherCFBDec ERROR = " + ex.toString());
		}
	}

	/**
	 * The encrypting side of cipherCFBDec, with the same in-place span and the same restart from
	 * AES_IV.
	 */
	public static void cipherCFBEnc(byte[] data, int off, int len) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(AES_KEY, "AES");
			Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec,
					new IvParameterSpec(AES_IV));
			byte[] input = new byte[len];
			System.arraycopy(data, off, input, 0, len);
			byte[] encrypted = cipher.doFinal(input);
			System.arraycopy(encrypted, 0, data, off, len);
		} catch (Exception ex) {
			Dlog.d("dvrlog", "cipherCFBEnc ERROR = " + ex.toString());
		}
	}

	/**
	 * Writes two lower-case hex digits per byte, e.g. 0x0A gives "0a", so a SHA-256 digest gives
	 * 64 characters; if the digest is missing, the input is returned as it is.
	 */
	public static String sha256String(String source) {
		byte[] hashCode = sha256(source);
		if (hashCode != null) {
			String result = "";
			for (byte b : hashCode) {
				result += Integer.toString((b & 0xf0) >> 4, 16);
				result += Integer.toString(b & 0x0f, 16);
			}
			return result;
		}
		return source;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns null only if SHA-256
	 * is unavailable.
	 */
	public static byte[] sha256(String source) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(source.getBytes());
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
		}

		return null;
	}

	/**
	 * CTR mode XORs a keystream built from AES_KEY and AES_IV, so decryption and encryption do the
	 * same thing to the span; it is done in place and left unchanged on error.
	 */
	public static void cipherStringDec(byte[] data, int off, int len) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(AES_KEY, "AES");
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec,
					new IvParameterSpec(AES_IV));
			byte[] input = new byte[len];
			System.arraycopy(data, off, input, 0, len);
			byte[] encrypted = cipher.doFinal(input);
			System.arraycopy(encrypted, 0, data, off, len);
		} catch (Exception ex) {
			Dlog.d("dvrlog", "cipherJson1Dec ERROR = " + ex.toString());
		}
	}

	/**
	 * Encrypts the span in place with the same CTR keystream; calling cipherStringDec on the
	 * result gives back the input.
	 */
	public static void cipherStringEnc(byte[] data, int off, int len) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(AES_KEY, "AES");
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec,
					new IvParameterSpec(AES_IV));
			byte[] input = new byte[len];
			System.arraycopy(data, off, input, 0, len);
			byte[] encrypted = cipher.doFinal(input);
			System.arraycopy(encrypted, 0, data, off, len);
		} catch (Exception ex) {
			Dlog.d("dvrlog", "cipherJson1Enc ERROR = " + ex.toString());
		}
	}

	public static int getSiteType(String url) {
		if (url.endsWith(".p2p")) {
			return SITE_TYPE_P2P;
		}
		Pattern pattern = Pattern.compile("[a-zA-Z]");
		Matcher match = pattern.matcher(url);
		if (match.find()) {
			return SITE_TYPE_DOMAIN;
		}
		return SITE_TYPE_IP;
	}

	/**
	 * Formats the current date in the long style of the configuration locale and returns where the
	 * given field starts, so the offsets of several fields can be compared; mContext must be set.
	 */
	public int timeLocalePosition(int field) {
		java.text.DateFormat df;
		df = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG,
				mContext.getResources().getConfiguration().locale);

		java.text.FieldPosition fp = new java.text.FieldPosition(field);
		df.format(new Date(), new StringBuffer(), fp);
		return fp.getBeginIndex();
	}

	/**
	 * Only the first context is kept, and later calls do nothing, so locale detection and P2P
	 * start run once.
	 */
	public void setContext(Context context) {
		if (mContext == null) {
			mContext = context;
			resetTimeLocale();
			netp2p_start(mPackage);
		}
	}

	/**
	 * The field that starts first picks the order: a day before both month and year gives D_M_Y, a
	 * month first gives M_D_Y, and anything else, ties included, falls back to Y_M_D.
	 */
	public void resetTimeLocale() {
		int dpos = timeLocalePosition(java.text.DateFormat.DATE_FIELD);
		int mpos = timeLocalePosition(java.text.DateFormat.MONTH_FIELD);
		int ypos = timeLocalePosition(java.text.DateFormat.YEAR_FIELD);
		if (dpos < ypos && dpos < mpos) {
			mTimeLocale = RappManager.TIME_LOCALE_D_M_Y;
		} else if (mpos < ypos && mpos < dpos) {
			mTimeLocale = RappManager.TIME_LOCALE_M_D_Y;
		} else {
			mTimeLocale = RappManager.TIME_LOCALE_Y_M_D;
		}
	}
	
	/**
	 * Locks on the track so writes and audioClearBuf do not interleave; the first write after a
	 * stop starts playback again.
	 */
	public void audioOutput(byte[] output) {
		synchronized (m_AudioTrack) {
			m_AudioTrack.write(output, 0, output.length);
			if (!mIsStartAudio) {
				mIsStartAudio = true;
				m_AudioTrack.play();
			}
		}
	}

	public boolean mIsStartAudio = false;

	/**
	 * Stops playback and clears the started flag, so the next audioOutput calls play again.
	 */
	void audioClearBuf() {
		synchronized (m_AudioTrack) {
			if (mIsStartAudio) {
				m_AudioTrack.stop();
				mIsStartAudio = false;
			}
		}
	}

	/**
	 * Builds the 8 kHz mono recorder only once. A new worker thread and startRecording happen only
	 * when no thread is registered, so repeated calls while talking do nothing.
	 */
	void aencInit() {
		if (mAudioRecord == null) {
			int samplerate = 8000;
			int channel = AudioFormat.CHANNEL_IN_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			int minBuffer = AudioRecord.getMinBufferSize(samplerate, channel, audioFormat);

			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate,
				channel, audioFormat, minBuffer);

			mAudioBuf = new short[minBuffer];
		}

		if (mTwoWayAudioThread == null) {
			mTwoWayAudioThread = new Thread(mTwoWayAudioRun);
			mTwoWayAudioThread.start();
			mAudioRecord.startRecording();
		}
	}

	/**
	 * Clearing the field ends the worker loop at its next check, and the worker then stops the
	 * recorder unless a newer thread has been registered.
	 */
	void aencClearQueue() {
		mTwoWayAudioThread = null;
	}

	public Runnable mTwoWayAudioRun = new Runnable() {
		// Returns the first index whose entry is at least val, or size when every entry is
		// smaller.
		int search(int val, short table[], int size) {
			int i;
			for (i = 0; i < size; i++) {
				if (val <= table[i]) {
					return (i);
				}
			}
			return (size);
		}

		// G.711 mu-law encoding of a 16-bit PCM sample
		byte linear2ulaw(int sample) {
			short seg_end[] = { 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF };
			int mask, exponent, mantissa;
			byte byte1;

			// Positive samples use mask 0xFF and negative ones 0x7F, so the final XOR sets or
			// clears the sign bit and inverts the other bits.
			mask = 0xFF;
			if (sample < 0) {
				sample = -sample;
				mask = 0x7F;
			}
			// Worked example: 1000 plus 0x84 gives 1132, which lands in segment 3 (from 1024 up to
			// 2047); the mantissa is (1132 >> 6) & 0x0F = 1, the byte is 0x31, and XOR with 0xFF
			// gives 0xCE.
			sample += 0x84;

			exponent = search(sample, seg_end, 8);

			// A biased magnitude above 0x7FFF, e.g. 32767, falls past the last segment and is
			// clipped to the top code for its sign.
			if (exponent >= 8)
				byte1 = (byte)(0x7f ^ mask);
			else {
				mantissa = (sample >> (exponent + 3)) & 0x0f;
				byte1 = (byte)((exponent << 4) | mantissa);
				byte1 ^= mask;
			}

			return(byte1);
		}

		@Override
		public void run() {
			int pos, cnt;
			int i;
			// 640 one-byte mu-law samples make 80 ms of audio at 8000 samples per second.
			byte[] buf = new byte[640];
			DvrManager dm;
			dm = DvrManager.getInstance();
			pos = 0;
			// Runs while this thread is still the registered one and DvrManager reports a handle
			// of 0 or more. A negative read count adds nothing, and samples left in buf when the
			// loop ends are not sent.
			while (mTwoWayAudioThread == Thread.currentThread() && dm.getDvrHandle() >= 0) {
				cnt = mAudioRecord.read(mAudioBuf, 0, mAudioBuf.length);
				for (i = 0; i < cnt; i++) {
					buf[pos] = linear2ulaw(mAudioBuf[i]);
					pos++;
					if (pos >= buf.length) {
						dm.sendTwoWayAudioData(buf);
						pos = 0;
					}
				}
			}
			// Clears the field only if it still points to this thread, so it cannot remove a newer
			// talk thread.
			if (mTwoWayAudioThread == Thread.currentThread()) mTwoWayAudioThread = null;
			// A talk started again meanwhile keeps the recorder running.
			if (mTwoWayAudioThread == null) mAudioRecord.stop();
		}
	};

	private static Bitmap mBitmapNovideo;
	private static Bitmap mBitmapPtz;
	private static Bitmap mBitmapSensor;
	private static Bitmap mBitmapMotion;
	private static Bitmap mBitmapSound;
	private static Bitmap mBitmapPcd;
	private static Bitmap mBitmapText;
	private static Bitmap mBitmapRec;
	private static Bitmap mBitmapSpeaker;

	/**
	 * Returns null when decoding runs out of memory after asking for a GC; because null is not
	 * cached, the getters below try again on the next call.
	 */
	private static Bitmap getBitmap(Context context, int id) {
		try {
			return BitmapFactory.decodeResource(context.getResources(), id);
		} catch (java.lang.OutOfMemoryError e) {
			java.lang.System.gc();
		}
		return null;
	}

	/**
	 * Each getter decodes its bitmap on first use and keeps it in a static field for later calls.
	 */
	public static Bitmap getBitmapNovideo(Context context) {
		if (mBitmapNovideo == null) {
			mBitmapNovideo = getBitmap(context, R.drawable.no_video);
		}
		return mBitmapNovideo;
	}

	public static Bitmap getBitmapPtz(Context context) {
		if (mBitmapPtz == null) {
			mBitmapPtz = getBitmap(context, R.drawable.ptz);
		}
		return mBitmapPtz;
	}

	public static Bitmap getBitmapSensor(Context context) {
		if (mBitmapSensor == null) {
			mBitmapSensor = getBitmap(context, R.drawable.record_sensor);
		}
		return mBitmapSensor;
	}

	public static Bitmap getBitmapMotion(Context context) {
		if (mBitmapMotion == null) {
			mBitmapMotion = getBitmap(context, R.drawable.record_motion);
		}
		return mBitmapMotion;
	}

	public static Bitmap getBitmapSound(Context context) {
		if (mBitmapSound == null) {
			mBitmapSound = getBitmap(context, R.drawable.record_audio);
		}
		return mBitmapSound;
	}

	public static Bitmap getBitmapPcd(Context context) {
		if (mBitmapPcd == null) {
			mBitmapPcd = getBitmap(context, R.drawable.record_pcd);
		}
		return mBitmapPcd;
	}

	public static Bitmap getBitmapText(Context context) {
		if (mBitmapText == null) {
			mBitmapText = getBitmap(context, R.drawable.record_text);
		}
		return mBitmapText;
	}

	public static Bitmap getBitmapRec(Context context) {
		if (mBitmapRec == null) {
			mBitmapRec = getBitmap(context, R.drawable.rec);
		}
		return mBitmapRec;
	}

	public static Bitmap getBitmapSpeaker(Context context) {
		if (mBitmapSpeaker == null) {
			mBitmapSpeaker = getBitmap(context, R.drawable.audio_on);
		}

		return mBitmapSpeaker;
	}

	/**
	 * Read once by activityStart and then cleared there.
	 */
	Intent mIntroIntent;

	public void setIntroIntent(Intent intent) {
		mIntroIntent = intent;
	}
}
