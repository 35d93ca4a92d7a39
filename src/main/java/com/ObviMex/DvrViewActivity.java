/*
 * Shows the connected recorder's stream and lets the user switch channel, listen, talk, pick a
 * playback day and record the screen. onCreate prepares the overlay paint and icons and shows the
 * auto-connect box only for a device in the cloud login. It then calls connect(), which hands a
 * Rfnet.DvrSite to the DvrManager singleton with this activity as listener. DvrManager reports on
 * its reader thread, and onDvrMessage forwards each report to a main-thread handler: 1 is a frame
 * for drawFrame, 3 the status, 5 a month's record days, and 2 or 4 a failure. The listen flag is
 * shared with the reader thread under the lock of m_AudioTrack, and onDestroy detaches the
 * listeners before stopping the stream, audio and screen recording.
 */
package com.ObviMex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.ObviMex.calendar.CustomCalendar;
import com.ObviMex.rinfra.RInfraAlert;
import com.ObviMex.rinfra.RInfraCommon;
import com.ObviMex.site.DvrSite;
import com.rifatron.sdk.DvrManager;
import com.rifatron.sdk.Rfnet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Live view and playback of RappManager.mDvrConnectSite: frames with the overlays of the display
 * prefs, listen, talk, screen recording and, for a cloud device, the auto-connect toggle.
 */
public class DvrViewActivity extends Activity implements View.OnClickListener, Handler.Callback,
		DvrManager.DvrManagerListener, ScreenRecManager.ScreenRecManagerListener,
		CustomCalendar.OnDateSelectEventListener {
	/**
	 * Request code of the screen-capture intent; onActivityResult acts only on this code.
	 */
	private static final int REQ_SCREEN_REC = 1;
	/**
	 * Every frame is scaled into a bitmap of this size, and the overlays are placed from these
	 * edges, so text and icons land at the same pixels whatever the stream's resolution.
	 */
	private static final int WIDTH = 640, HEIGHT = 480;
	// the date order of RappManager.TIME_LOCALE_D_M_Y, _M_D_Y and _Y_M_D
	private static final String[] TIME_FORMATS = { "dd/MM/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm:ss", "yyyy/MM/dd HH:mm:ss" };
	/**
	 * Same order as mIcons: a set FLAGS[i] bit in a frame draws mIcons[i], so a new flag needs its
	 * icon at the same index.
	 */
	private static final int[] FLAGS = { Rfnet.FLAG_REC, Rfnet.FLAG_MOTION, Rfnet.FLAG_SENSOR, Rfnet.FLAG_AUDIO,
			Rfnet.FLAG_PCD, Rfnet.FLAG_TEXT, Rfnet.FLAG_PTZ };

	/**
	 * Its noticeAlertWithFinish closes this screen on OK and is used for every fatal connection
	 * error.
	 */
	public RInfraAlert mAlert = new RInfraAlert(this);
	/** 1: the recorder's monitor output (DvrMonitorActivity). */
	protected int mMonitor;

	private RappManager mRappManager = RappManager.getInstance();
	private DvrManager mDvrManager = DvrManager.getInstance();
	private Handler mHandler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Taken from RappManager.mDvrConnectSite in onCreate; it supplies the address, credentials,
	 * the name for the title overlay and the MAC compared with the status.
	 */
	private DvrSite mSite;
	/**
	 * 0 while live, otherwise the playback start in ms; showPlayback opens the calendar on this
	 * day.
	 */
	private long mPlayTime;
	/**
	 * mChannel is zero-based; mChannels comes from the status message and starts at 1, so the
	 * channel button keeps 0 until a status arrives.
	 */
	private int mChannel, mChannels = 1;
	private ImageView mImage;
	private ToggleButton mBtnListen, mBtnTalk;
	private Button mBtnRec, mBtnPlay;
	private CheckBox mAutoConnect;
	/**
	 * Created on the first drawn frame and reused for every later frame, together with mCanvas.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Bitmap[] mIcons;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Rate meter: mBytes sums frame lengths since mBpsTime, and mBps keeps the last computed rate
	 * for the overlay.
	 */
	private long mBpsTime, mBytes, mBps;
	/**
	 * mListen is read on the reader thread in onDvrAudioData, so it changes only inside the
	 * m_AudioTrack lock; mRecording becomes true only through onScreenRecStart.
	 */
	private boolean mListen, mRecording;
	private CustomCalendar mCalendar;
	private Calendar mPlayDay;
	/**
	 * Year times 12 plus month of the last record-day request, -1 for none; days picked inside the
	 * same month send no new request.
	 */
	private int mAskedMonth;
	/**
	 * Kept so that the play and live buttons can dismiss it.
	 */
	private AlertDialog mPlaybackDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvr_view);
		mImage = (ImageView) findViewById(R.id.dvr_image);
		// Placeholder until the first frame of the chosen channel is drawn.
		mImage.setImageBitmap(RappManager.getBitmapNovideo(this));
		mBtnListen = (ToggleButton) findViewById(R.id.btn_listen);
		mBtnTalk = (ToggleButton) findViewById(R.id.btn_talk);
		mBtnRec = (Button) findViewById(R.id.btn_rec);
		mAutoConnect = (CheckBox) findViewById(R.id.auto_connect);
		// The play and live buttons live in the playback dialog's layout and get this listener in
		// showPlayback.
		for (int id : new int[] { R.id.btn_channel, R.id.btn_listen, R.id.btn_talk, R.id.btn_playback, R.id.btn_rec,
				R.id.auto_connect })
			findViewById(id).setOnClickListener(this);
		// Index order must match FLAGS.
		mIcons = new Bitmap[] { RappManager.getBitmapRec(this), RappManager.getBitmapMotion(this),
				RappManager.getBitmapSensor(this), RappManager.getBitmapSound(this), RappManager.getBitmapPcd(this),
				RappManager.getBitmapText(this), RappManager.getBitmapPtz(this) };
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(24);
		// The shadow keeps the white overlay text readable on light video.
		mPaint.setShadowLayer(2, 1, 1, Color.BLACK);

		mSite = mRappManager.mDvrConnectSite;
		RInfraCommon common = RInfraCommon.getInstance();
		// The auto-connect box appears only when the site's MAC is among the logged-in devices,
		// checked when it equals the saved auto-connect MAC; without login data it keeps its
		// layout state.
		if (common.getLoginData() != null) {
			for (RInfraCommon.RspDeviceItem item : common.getLoginData().devices) {
				if (item.mac_address.equals(mSite.m_Mac)) {
					mAutoConnect.setVisibility(View.VISIBLE);
					mAutoConnect.setChecked(mSite.m_Mac.equals(common.mPrefAutoConnect));
				}
			}
		}
		Date playTime = mRappManager.mConnectPlayTime;
		// A null mConnectPlayTime means live.
		connect(playTime != null ? playTime.getTime() : 0);
	}

	/** Connects to the site, live when playTime is 0, else playing back from playTime (ms). */
	private void connect(long playTime) {
		mPlayTime = playTime;
		// Each connect, live or playback, turns talk off and drops its queued audio; the user
		// presses talk again afterwards.
		if (mBtnTalk.isChecked()) {
			mBtnTalk.setChecked(false);
			mRappManager.aencClearQueue();
		}
		Rfnet.DvrSite site = new Rfnet.DvrSite();
		site.dvr_url = mSite.m_strIP;
		site.dvr_port = mSite.m_iPort;
		site.dvr_id = mSite.m_strID;
		site.dvr_pw = mSite.m_strPW;
		// 1 tells the recorder that m_strPW already holds the SHA-256 form, as toDvrSite sets for
		// cloud devices.
		site.is_sha256str = mSite.m_sha256pw ? 1 : 0;
		site.play_time = playTime;
		site.monitor = mMonitor;
		// The listener is set before startDvr, so this activity receives messages from the new
		// connection.
		mDvrManager.setDvrManagerListener(this);
		// A negative result means the connection could not start; OK on the dialog finishes the
		// activity.
		if (mDvrManager.startDvr(site) < 0) {
			mAlert.noticeAlertWithFinish(getString(R.string.connect_fail));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		RappManager.activityStart(this, false);
	}

	@Override
	public void onStop() {
		RappManager.activityStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clearing the listener before stopDvr keeps messages raised during the stop from being
		// posted to this finishing activity.
		mDvrManager.setDvrManagerListener(null);
		mDvrManager.stopDvr();
		// Also clears the audio buffer.
		listen(false);
		if (mBtnTalk.isChecked()) {
			mRappManager.aencClearQueue();
		}
		if (mRecording) {
			// Detached first so that the stop's success or failure callback opens no dialog on a
			// destroyed activity.
			ScreenRecManager.getInstance().setScreenRecManagerListener(null);
			ScreenRecManager.getInstance().stop();
		}
		super.onDestroy();
	}

	// DvrManager calls these on its reader thread.
	@Override
	public void onDvrMessage(int what, Object obj) {
		// The handler runs on the main looper, so handleMessage may touch views; what and obj pass
		// through unchanged.
		mHandler.obtainMessage(what, obj).sendToTarget();
	}

	@Override
	public void onDvrAudioData(Rfnet.DvrStream dvrStream) {
		// Shares the lock with listen(), so no chunk is written after listen(false) has cleared
		// the buffer.
		synchronized (mRappManager.m_AudioTrack) {
			if (mListen) {
				mRappManager.audioOutput(dvrStream.data);
			}
		}
	}

	private void listen(boolean on) {
		synchronized (mRappManager.m_AudioTrack) {
			mListen = on;
			if (!on) {
				mRappManager.audioClearBuf();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message codes: 1 frame, 2 and 4 failure, 3 status, 5 record days.
		switch (msg.what) {
		case 2:
		case 4:
			// The failure code in msg.obj is appended to the message.
			mAlert.noticeAlertWithFinish(getString(R.string.connect_fail) + "\n code : " + msg.obj);
			break;
		case 3:
			Rfnet.DvrStatus status = (Rfnet.DvrStatus) msg.obj;
			// DDNS sites keep the MAC as AABBCCDDEEFF, cloud devices as aa:bb:cc:dd:ee:ff
			if (mSite.check_mac && mSite.m_Mac.length() > 0 && !mSite.m_Mac.replace(":", "").toUpperCase()
					.equals(status.mac_addr.replace(":", "").toUpperCase())) {
				mDvrManager.stopDvr();
				mAlert.noticeAlertWithFinish(getString(R.string.dvr_mac_differs));
			}
			// Stored even when the MAC differed; the dialog then finishes the screen.
			mChannels = status.channels;
			break;
		case 1:
			// Frames are drawn only while DvrManager reports a handle of 0 or more.
			if (mDvrManager.getDvrHandle() >= 0) {
				drawFrame((Rfnet.DvrStream) msg.obj);
			}
			break;
		case 5:
			// The calendar exists only once showPlayback has run.
			if (mCalendar != null) {
				mCalendar.setEnableDayArray((byte[]) msg.obj);
			}
			break;
		}
		return true;
	}

	private void drawFrame(Rfnet.DvrStream stream) {
		// Bytes of every channel are counted before the channel filter, so the rate covers the
		// whole stream; for example 150000 bytes over 1250 ms gives 150000*1000/1250 = 120000 B/s.
		long now = SystemClock.elapsedRealtime();
		mBytes += stream.data.length;
		if (now - mBpsTime >= 1000) {
			mBps = mBytes * 1000 / (now - mBpsTime);
			mBpsTime = now;
			mBytes = 0;
		}
		Bitmap frame;
		// A frame from another channel, or one that fails to decode, leaves the last picture on
		// screen.
		if (stream.channel != mChannel
				|| (frame = BitmapFactory.decodeByteArray(stream.data, 0, stream.data.length)) == null) {
			return;
		}
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
		}
		// A null source rect scales the whole decoded frame to 640x480.
		mCanvas.drawBitmap(frame, null, new Rect(0, 0, WIDTH, HEIGHT), null);
		if (mRappManager.mPrefCamTitle) {
			// The channel is shown one-based: mChannel 0 reads CH1.
			mCanvas.drawText(mSite.m_strName + " CH" + (mChannel + 1), 8, 30, mPaint);
		}
		if (mRappManager.mPrefDisTime) {
			// mTimeLocale picks the date order from TIME_FORMATS; stream.time is in ms.
			String time = new SimpleDateFormat(TIME_FORMATS[mRappManager.mTimeLocale]).format(new Date(stream.time));
			mCanvas.drawText(time, 8, HEIGHT - 12, mPaint);
		}
		if (mRappManager.mPrefDisBps) {
			String bps = mBps + " B/s";
			// Right-aligned: x is 640 - 8 - text width.
			mCanvas.drawText(bps, WIDTH - 8 - mPaint.measureText(bps), 30, mPaint);
		}
		// icons from the right edge leftwards
		int x = WIDTH;
		// x is reduced before drawing, so the first set flag is drawn at 600 and the next at 560;
		// a clear flag takes no slot.
		for (int i = 0; i < FLAGS.length; i++) {
			if (mRappManager.mPrefDisIcon && (stream.flags & FLAGS[i]) != 0) {
				mCanvas.drawBitmap(mIcons[i], x -= 40, HEIGHT - 40, null);
			}
		}
		if (mListen) {
			// The speaker goes one slot left of the last icon, or at 600 when no icon was drawn.
			mCanvas.drawBitmap(RappManager.getBitmapSpeaker(this), x - 40, HEIGHT - 40, null);
		}
		mImage.setImageBitmap(mBitmap);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_channel) {
			// Wraps around: with 4 channels, 3 goes to 0; the picture changes when the next frame
			// of that channel arrives.
			mChannel = (mChannel + 1) % mChannels;
		} else if (id == R.id.btn_listen) {
			listen(mBtnListen.isChecked());
		} else if (id == R.id.btn_talk) {
			if (!mBtnTalk.isChecked()) {
				mRappManager.aencClearQueue();
			} else if (RappManager.appCheckPermission(this, Manifest.permission.RECORD_AUDIO)) {
				// onRequestPermissionsResult checks the button and starts talk once the permission
				// is granted.
				mBtnTalk.setChecked(false); // asked; talk starts when it is granted
			} else {
				mRappManager.aencInit();
			}
		} else if (id == R.id.btn_playback) {
			showPlayback();
		} else if (id == R.id.btn_play || id == R.id.btn_live) {
			mPlaybackDialog.dismiss();
			// The clone leaves mPlayDay unchanged; playback starts at local midnight of its day,
			// so 14:35:10.250 becomes 00:00:00.000, while live passes 0.
			Calendar day = (Calendar) mPlayDay.clone();
			day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			day.set(Calendar.MILLISECOND, 0);
			connect(id == R.id.btn_play ? day.getTimeInMillis() : 0);
		} else if (id == R.id.btn_rec) {
			if (mRecording) {
				// Cleared at once here, not through a callback.
				mRecording = false;
				mBtnRec.setText(R.string.dvr_rec);
				ScreenRecManager.getInstance().stop();
			} else {
				MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
				// Recording starts in onActivityResult once the user accepts.
				startActivityForResult(manager.createScreenCaptureIntent(), REQ_SCREEN_REC);
			}
		} else if (id == R.id.auto_connect) {
			// An empty string clears the saved MAC; only one MAC is kept, so checking this box
			// replaces another device's choice.
			RInfraCommon.getInstance().saveAutoConnect(mAutoConnect.isChecked() ? mSite.m_Mac : "");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// RECORD_AUDIO is the only permission this screen requests.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mBtnTalk.setChecked(true);
			mRappManager.aencInit();
		}
	}

	/** The calendar of the shown playback day; its month's record days come from the recorder. */
	private void showPlayback() {
		View view = getLayoutInflater().inflate(R.layout.dvr_playback, null);
		mCalendar = (CustomCalendar) view.findViewById(R.id.calendar);
		mBtnPlay = (Button) view.findViewById(R.id.btn_play);
		mBtnPlay.setOnClickListener(this);
		view.findViewById(R.id.btn_live).setOnClickListener(this);
		mPlayDay = Calendar.getInstance();
		// The calendar opens on the playback day while playing back, otherwise on today.
		if (mPlayTime > 0) {
			mPlayDay.setTimeInMillis(mPlayTime);
		}
		// Reset so that the month first bound by setDate is always requested.
		mAskedMonth = -1;
		// set before setDate: binding the month calls it
		mCalendar.setOnDateSelectEventListener(this);
		mCalendar.setDate(mPlayDay);
		mPlaybackDialog = RappManager.makeAlert(this).setView(view).show();
	}

	@Override
	public void onDateSelected(Calendar selectedCalendar, boolean enable) {
		mBtnPlay.setEnabled(enable);
		// Month key: month index 2 of year Y gives Y*12+2, so the same month in different years
		// never matches.
		int month = selectedCalendar.get(Calendar.YEAR) * 12 + selectedCalendar.get(Calendar.MONTH);
		if (month != mAskedMonth) {
			mAskedMonth = month;
			// Calendar.MONTH is zero-based, while the request takes 1 to 12.
			mDvrManager.requestRecordDays(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH) + 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture prompt is ignored, and the button keeps its start text.
		if (requestCode == REQ_SCREEN_REC && resultCode == RESULT_OK) {
			ScreenRecManager rec = ScreenRecManager.getInstance();
			rec.setScreenRecManagerListener(this);
			// The file name holds the local date and time, in the app's private files directory.
			String name = new SimpleDateFormat("'rec_'yyyyMMdd_HHmmss'.mp4'").format(new Date());
			rec.setOutfilePath(new File(getFilesDir(), name).getPath());
			rec.start(this, resultCode, data);
		}
	}

	@Override
	public void onScreenRecStart() {
		// The button text changes only when recording has actually started.
		mRecording = true;
		mBtnRec.setText(R.string.dvr_rec_stop);
	}

	@Override
	public void onScreenRecSuccess(String videofilepath) {
		mAlert.noticeAlert(getString(R.string.dvr_rec_saved, videofilepath));
	}

	@Override
	public void onScreenRecException(Exception e) {
		mAlert.warningAlert(getString(R.string.dvr_rec_fail) + "\n" + e);
	}
}
