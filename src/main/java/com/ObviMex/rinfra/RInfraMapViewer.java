/*
 * Lists the logged-in devices that have a position and opens a tapped one in an app that handles
 * geo: URIs. mDevices and names are filled in the same loop and in the same order, so a list
 * position indexes both of them.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspDeviceItem;

import java.util.ArrayList;

/** The login's devices that have a position; a tap opens that point in the map app. */
public class RInfraMapViewer extends Activity {
	private ArrayList<RspDeviceItem> mDevices = new ArrayList<RspDeviceItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_map_viewer);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ArrayList<String> names = new ArrayList<String>();
		for (RspDeviceItem dvr : RInfraCommon.getInstance().getLoginData().devices) {
			// Devices with a null or empty position are left out of both lists.
			if (dvr.position != null && dvr.position.length() > 0) {
				mDevices.add(dvr);
				names.add(dvr.device_name);
			}
		}
		ListView list = (ListView) findViewById(R.id.map_listview);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RspDeviceItem dvr = mDevices.get(position);
				// For example, position "37.5,127.0" and name "Gate 1" give
				// geo:37.5,127.0?q=37.5,127.0(Gate%201). Only the name is encoded, and the
				// bracketed label names the pin.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + dvr.position
						+ "?q=" + dvr.position + "(" + Uri.encode(dvr.device_name) + ")")));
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
}
