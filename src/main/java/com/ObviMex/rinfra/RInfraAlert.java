/*
 * Builds dialogs for the activity it was given through RappManager.makeAlert, one method per kind:
 * OK-only notices and warnings, a notice that finishes the activity, one that opens a URL on OK,
 * and an OK/cancel question.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ObviMex.R;
import com.ObviMex.RappManager;

/**
 * The alert dialogs of the RInfra screens. It is created in field initialisers, before the
 * activity has a context, so the constructor only keeps the activity.
 */
public class RInfraAlert {
	private Activity mActivity;

	public RInfraAlert(Activity activity) {
		mActivity = activity;
	}

	public void warningAlert(String msg) {
		RappManager.makeAlert(mActivity).setTitle(R.string.warning).setMessage(msg)
				.setPositiveButton(R.string.ok, null).show();
	}

	public void noticeAlert(String msg) {
		RappManager.makeAlert(mActivity).setTitle(R.string.notice).setMessage(msg)
				.setPositiveButton(R.string.ok, null).show();
	}

	public void noticeAlertWithFinish(String msg) {
		// Not cancelable, so back or an outside tap cannot dismiss it; OK is the only way out, and
		// it finishes the activity.
		RappManager.makeAlert(mActivity).setTitle(R.string.notice).setMessage(msg).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				}).show();
	}

	public void noticeAlertWithUrl(String msg, final String url) {
		RappManager.makeAlert(mActivity).setTitle(R.string.notice).setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_VIEW on the parsed URL lets the system choose the app that opens
						// it.
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).show();
	}

	public void askAlert(String title, String msg, DialogInterface.OnClickListener okListener) {
		RappManager.makeAlert(mActivity).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.ok, okListener)
				.setNegativeButton(R.string.cancel, null).show();
	}

	public void normalAlert(String title, String msg) {
		RappManager.makeAlert(mActivity).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.ok, null).show();
	}
}
