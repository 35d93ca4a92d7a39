// Stand-in for the recorder SDK's DvrManager (the vendor SDK is not to be had here).
package com.rifatron.sdk;

public class DvrManager {
	private static final DvrManager sInstance = new DvrManager();
	private DvrManagerListener mListener;

	public interface DvrManagerListener {
		void onDvrMessage(int what, Object obj);

		void onDvrAudioData(Rfnet.DvrStream dvrStream);
	}

	public static DvrManager getInstance() {
		return sInstance;
	}

	public void setDvrManagerListener(DvrManagerListener listener) {
		mListener = listener;
	}

	public int startDvr(Rfnet.DvrSite site) {
		return -1;
	}

	public void stopDvr() {
	}

	public int getDvrHandle() {
		return -1;
	}

	public void sendTwoWayAudioData(byte[] data) {
	}
}
