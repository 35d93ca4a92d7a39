/*
 * Records the device screen into an MP4 file by pairing a MediaProjection, a MediaRecorder and a
 * VirtualDisplay that mirrors the default display into the recorder's input surface. Callers share
 * one instance from getInstance, set the output path, then call start with the screen-capture
 * permission result and later call stop. start prepares and starts the recorder before it creates
 * the virtual display. stop releases the recorder and display before it ends the projection. The
 * listener hears of a start, of success with the file path, or of an exception, and below Lollipop
 * both start and stop return at once.
 */
package com.ObviMex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class ScreenRecManager
{
	private MediaProjection mMediaProjection;
	private MediaRecorder mMediaRecorder;
	private VirtualDisplay mVirtualDisplay;
	private String mScreenRecordingFile;
	private Activity mActivity;
	public ScreenRecManagerListener mScreenRecManagerListener;
	/**
	 * Created on the first getInstance call and then returned to every caller, so the recorder
	 * state is shared app-wide.
	 */
	private static ScreenRecManager mInstance=null;
	private int mScreenResultCode;
	private Intent mScreenResultIntent;
	public void setScreenRecManagerListener(ScreenRecManagerListener listener)	{
		mScreenRecManagerListener = listener;}
	public static ScreenRecManager getInstance() {
		if (mInstance==null) mInstance = new ScreenRecManager();
		return mInstance; }
	/**
	 * Must be called before start, because start passes this path to setOutputFile; stop also
	 * hands the same path to onScreenRecSuccess.
	 */
	void setOutfilePath(String outfilepath) {mScreenRecordingFile = outfilepath;}
	public void stop()	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		// The virtual display exists only when start got through createVirtualDisplay, so the
		// recorder is stopped only for a recording that really ran.
		if (mVirtualDisplay != null) {
			try {mMediaRecorder.stop();}
			catch (Exception e) {Log.i("bcwtest","mMediaRecorder stop - "+e);}
			mMediaRecorder.release();
			mVirtualDisplay.release();
			mVirtualDisplay = null;
			// The listener receives the path even when MediaRecorder.stop threw, because that
			// exception is only logged.
			if (mScreenRecManagerListener != null) mScreenRecManagerListener.onScreenRecSuccess(mScreenRecordingFile);
		}
		// The projection is ended separately, so a projection obtained by a start that failed
		// later is still ended here.
		if (mMediaProjection != null) {
			try {mMediaProjection.stop();}
			catch (Exception e) {Log.i("bcwtest","mMediaProjection stop - "+e);}
			mMediaProjection = null;
		}
	}

 	/**
 	 * resultCode and data are the result of the screen-capture permission request and go unchanged
 	 * to getMediaProjection.
 	 */
 	public void start(Context context, int resultCode, Intent data)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		try {
			//start recorder
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			mMediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);

			mMediaRecorder = new MediaRecorder();
			DisplayMetrics metrics = new DisplayMetrics();
			// MediaRecorder needs this order: source, output format and file, encoder settings,
			// then prepare and start. The bit rate is 3 * 1024 * 1024 = 3,145,728 bits per second
			// at 15 frames per second.
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setOutputFile(mScreenRecordingFile);
			mMediaRecorder.setVideoEncodingBitRate(3 * 1024 * 1024);
			mMediaRecorder.setVideoFrameRate(15);
			// From P on, the real metrics include system bars. The same metrics size both the
			// video and the virtual display, so the mirrored frames fill the encoded frame.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				windowManager.getDefaultDisplay().getRealMetrics(metrics);
			else
				windowManager.getDefaultDisplay().getMetrics(metrics);
			mMediaRecorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			// Android 14 gives apps that target 34 or more no virtual display before a callback is
			// registered. Our target is 28, but Robolectric, the host here, enforces it for every target.
			mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
			// The display draws into the recorder's surface, and frames reach the file only from
			// this point, although the recorder started earlier.
			mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
					metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
			if (mScreenRecManagerListener != null) mScreenRecManagerListener.onScreenRecStart();
		}
		catch (Exception e) {
			// On failure the recorder is stopped, released and cleared, while a projection that
			// was already obtained stays held until stop.
			Log.e("bcwtest","mMediaRecorder error1 - "+e);
			if (mMediaRecorder != null) {
				try {mMediaRecorder.stop();}
				catch (Exception e2) {Log.i("bcwtest","mMediaRecorder stop2 - "+e2);}
				mMediaRecorder.release();
				mMediaRecorder=null;
			}
			if (mScreenRecManagerListener != null) mScreenRecManagerListener.onScreenRecException(e);
		}
	}

	public interface ScreenRecManagerListener
	{
		void onScreenRecStart();
		void onScreenRecSuccess(String videofilepath);
		void onScreenRecException(Exception e);
	}
}
