/*
 * Lists the live-view shares held in RInfraCommon's mShares and sends a tapped share's URL as
 * plain text through the system share chooser. The title is the name of the device that matches
 * DEVICEMAC. ShareAdapter reads the same list object, so row positions and mShares indexes match.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspDeviceItem;
import com.ObviMex.rinfra.RInfraCommon.RspShareItem;

import java.util.ArrayList;

/** The live-view shares of a device (extra DEVICEMAC) kept in RInfraCommon.mShares; a tap sends the link. */
public class RInfraShareList extends Activity {
	private ArrayList<RspShareItem> mShares;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_share_list);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		String mac = getIntent().getStringExtra("DEVICEMAC");
		// If no device matches, the layout's title stays; when several match, the last one is
		// used.
		for (RspDeviceItem dvr : RInfraCommon.getInstance().getLoginData().devices) {
			if (dvr.mac_address.equals(mac)) {
				((TextView) findViewById(R.id.title)).setText(dvr.device_name);
			}
		}

		// The field refers to the singleton's list itself, with no copy made.
		mShares = RInfraCommon.getInstance().mShares;
		ListView list = (ListView) findViewById(R.id.share_listview);
		list.setAdapter(new ShareAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				// The row position indexes mShares directly, as the adapter does.
				send.putExtra(Intent.EXTRA_TEXT, mShares.get(position).share_url);
				startActivity(Intent.createChooser(send, getString(R.string.rinfra_share_live)));
			}
		});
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

	private class ShareAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mShares.size();
		}

		@Override
		public Object getItem(int position) {
			return mShares.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and both texts are set again below.
			if (convertView == null) {
				convertView = LayoutInflater.from(RInfraShareList.this).inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			// The expiry is multiplied by 1000 for formatDateTime, so 90 seconds becomes 90000 ms.
			RspShareItem share = mShares.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(share.share_url);
			// expire_time is in epoch seconds
			String date = DateUtils.formatDateTime(RInfraShareList.this, share.expire_time * 1000,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
			((TextView) convertView.findViewById(android.R.id.text2)).setText(getString(R.string.rinfra_share_expire, date));
			return convertView;
		}
	}
}
