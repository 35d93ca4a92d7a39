/*
 * Lists the stored push entries and lets the user pick one to return to the calling activity, or
 * check several and delete them. A tap selects and highlights a row. Connect returns that row's
 * mac, and play also returns its time, both through setResult. A long press switches to delete
 * mode, where per-row checkboxes, a check-all box and the delete button replace the connect and
 * play buttons. The activity and its adapter share one mPushItems list, refilled in place from
 * RInfraPush. mPosition and isDeleteMode drive how getView draws each row.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraPush.RInfraPushItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// 저장 리스트
public class RInfraPushList extends Activity implements View.OnClickListener {

	public RInfraAlert mAlert = new RInfraAlert(this);

	public Button mBtnConnect;
	public Button mBtnPlay;
	public Button mBtnDelete;
	public View mViewAll;
	public CheckBox mCheckAll;
	public ListView mListView;
	public CustomAdapter mAdapter;
	/**
	 * The adapter keeps this same list instance, so it must be cleared and refilled in place,
	 * never reassigned, or the list view would keep showing the old contents.
	 */
	public ArrayList<RInfraPushItem> mPushItems;
	public boolean isDeleteMode=false;

	/**
	 * Index of the row last touched, drawn darker by getView; -1 means no row is highlighted.
	 */
	public  int mPosition= -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_push_list);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});
		isDeleteMode=false;

		mPushItems = new ArrayList<RInfraPush.RInfraPushItem>();

		mListView = (ListView)findViewById(R.id.push_listview);
		mBtnConnect = (Button)findViewById(R.id.push_connect);
		mBtnPlay = (Button)findViewById(R.id.push_play);
		mBtnDelete = (Button)findViewById(R.id.push_delete);
		mViewAll = findViewById(R.id.viewall);
		mCheckAll = (CheckBox)findViewById(R.id.checkall);
		mCheckAll.setOnClickListener(this);

		mAdapter = new CustomAdapter(mPushItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mClickListItem);
		mListView.setOnItemLongClickListener(mLongClickListItem);
		// Single choice mode makes getCheckedItemPosition in onClick report the tapped row, or -1
		// when none was tapped.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		RInfraPush push = RInfraPush.getInstance(this);
		// The list is filled after the adapter is attached; this works because the adapter reads
		// this same list when the view is first laid out.
		push.getPushList(mPushItems);
		push.pushCountReset();

		mBtnConnect.setOnClickListener(this);
		mBtnPlay.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);


	}

	@Override
	public void onBackPressed()
	{
		// In delete mode, back leaves delete mode and redraws so the checkboxes disappear, instead
		// of closing the activity.
		if(isDeleteMode) {
			setDeleteMode(false);
			mAdapter.notifyDataSetChanged();
		} else
			super.onBackPressed();
	}

	@Override
	public void onStop() {
		RappManager.activityStop(this);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		RappManager.activityStart(this, false);
	}
	@Override
	public void onClick(View v) {
		// Both buttons need a checked row. For example, with row 2 checked, play returns
		// select_mac and play_time of item 2, while connect returns only select_mac.
		if(v.getId() == R.id.push_connect || v.getId() == R.id.push_play) {
			int position;
			position = mListView.getCheckedItemPosition();
			if(position < 0) 	//안클릭시에 -1
				return;
			Intent intent = new Intent();
			intent.putExtra("select_mac", mPushItems.get(position).mac);
			if(v.getId() == R.id.push_play)
				intent.putExtra("play_time", mPushItems.get(position).time);
			setResult(RESULT_OK, intent);
			finish();

		} else if(v.getId() == R.id.checkall) {
			// Check-all copies its own state onto every item and then redraws.
			boolean checked = mCheckAll.isChecked();
			for(RInfraPushItem item : mPushItems)
				item.isCheck = checked;
			mAdapter.notifyDataSetChanged();

		} else if(v.getId() == R.id.push_delete) {
			// Nothing is deleted here; deletion runs only in the dialog listener.
			mAlert.askAlert(getString(R.string.delete), getString(R.string.delete_message), new deletePushRequest());

		}
	}

	/**
	 * On the first checked item found, hands the whole list with its isCheck flags to
	 * deletePushList, reloads from storage and returns at once, because the list was cleared while
	 * the loop was iterating over it. If nothing is checked, it only leaves delete mode.
	 */
	class deletePushRequest implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			for(RInfraPushItem item : mPushItems)
				if(item.isCheck) {
					RInfraPush rInfraPush = RInfraPush.getInstance(RInfraPushList.this);
		    		setDeleteMode(false);
		    		rInfraPush.deletePushList(mPushItems);
					mPushItems.clear();
					// Row indexes change after a reload, so the highlight is dropped.
					mPosition = -1;
	    			rInfraPush.getPushList(mPushItems);
	    			
	    			mAdapter.notifyDataSetChanged();

					return;
				}
			setDeleteMode(false);
		}
	}


	/**
	 * Check-all ends up checked only when no item is unchecked, which includes an empty list.
	 */
	public void updateAllCheck() {
		for(RInfraPushItem item : mPushItems)
			if(item.isCheck == false) {
				mCheckAll.setChecked(false);
				return;
			}
		mCheckAll.setChecked(true);
	}
	
	/**
	 * Only switches which controls are visible; callers must call notifyDataSetChanged so rows
	 * show or hide their checkboxes.
	 */
	void setDeleteMode(boolean delete)
	{
		isDeleteMode = delete;
		if(delete)
		{ 
			mViewAll.setVisibility(View.VISIBLE);
		    mBtnConnect.setVisibility(View.GONE);
		    mBtnPlay.setVisibility(View.GONE);
		    mBtnDelete.setVisibility(View.VISIBLE);
		}
		else
		{
			mViewAll.setVisibility(View.GONE);
		    mBtnConnect.setVisibility(View.VISIBLE);
		    mBtnPlay.setVisibility(View.VISIBLE);
		    mBtnDelete.setVisibility(View.GONE);
		}
	}

	private AdapterView.OnItemClickListener mClickListItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> a_parent, View a_view, int a_position, long a_id) {

			mPosition = a_position;
			
			// Every tap moves the highlight; in delete mode it also toggles that row's check and
			// syncs check-all.
			if(isDeleteMode)
			{
			    mPushItems.get(mPosition).isCheck = !mPushItems.get(mPosition).isCheck;
				updateAllCheck();
			}
			mAdapter.notifyDataSetChanged();
		}
	};
	private AdapterView.OnItemLongClickListener mLongClickListItem = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> a_parent, View a_view, int a_position, long a_id) {
			// Returning false leaves the long press unconsumed when delete mode is already on.
			if(isDeleteMode == true)
				return false;

			mPosition = a_position;

			setDeleteMode(true);
		    // Entering delete mode starts with only the long-pressed row checked.
		    for(RInfraPushItem item : mPushItems)
		    	item.isCheck = false;
			mPushItems.get(a_position).isCheck = true;
			updateAllCheck();
			mAdapter.notifyDataSetChanged();
			return true;
		}
	};

	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * This empty list is replaced by the constructor's argument.
		 */
		private ArrayList<RInfraPushItem> mData = new ArrayList<RInfraPushItem>();
		private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");

		public CustomAdapter(ArrayList<RInfraPushItem> data) {
			mData = data;

			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text1 = null;
			TextView text2 = null;
			TextView text3 = null;

			CheckBox check = null;
			View layout = null;

			// Rows are recycled, so every view field and the checkbox listener are set again on
			// each bind, and the listener is cleared outside delete mode.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rinfra_push_item, null);
			}
			RInfraPushItem item = mData.get(position);
			layout = convertView.findViewById(R.id.item_layout);
			text1 = (TextView) convertView.findViewById(R.id.push_text1);
			text2 = (TextView) convertView.findViewById(R.id.push_text2);
			text3 = (TextView) convertView.findViewById(R.id.push_time);

			check = (CheckBox) convertView.findViewById(R.id.push_check);

			if (isDeleteMode) {
				check.setVisibility(View.VISIBLE);
				check.setChecked(item.isCheck);
				// A new listener is bound to this row's position each time the row is drawn.
				check.setOnClickListener(new OnClickPushCheck(position));
			} else {
				check.setVisibility(View.GONE);
				check.setOnClickListener(null);
			}

			text1.setTextColor(Color.BLACK);
			text2.setTextColor(Color.BLACK);
			
			// The message splits at its first newline only: "A\nB\nC" shows "A" on the first line
			// and "B\nC" on the second.
			String[] separated = item.msg.split("\n", 2);
			text1.setText(separated[0]);
			text2.setText(separated[1]);

			text3.setText(dateToString(item.time));

			// The highlighted row is mid gray and the others are light gray.
			if(mPosition == position)
				layout.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
			else
				layout.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));

			return convertView;
		}

		/**
		 * Builds a localized date with an abbreviated month and the year, then appends the
		 * HH:mm:ss time from mSimpleDateFormat.
		 */
		public String dateToString(Date date) {
			return DateUtils.formatDateTime(RInfraPushList.this, date.getTime(), 
					DateUtils.FORMAT_SHOW_DATE 
					| DateUtils.FORMAT_ABBREV_MONTH 
					| DateUtils.FORMAT_SHOW_YEAR)
					+ " " +  mSimpleDateFormat.format(date);
		}
	}

	/**
	 * Handles a click on one row's checkbox, identified by the list index captured when the row
	 * was bound.
	 */
	private class OnClickPushCheck implements View.OnClickListener {
		int listIndex;

		public OnClickPushCheck(int idx) {
			listIndex = idx;
		}
		@Override
		public void onClick(View v) {
			CheckBox check = (CheckBox)v;
			
			// A checkbox click also moves the highlight to its row.
			mPosition = listIndex;
			
			mPushItems.get(listIndex).isCheck = check.isChecked();
			
			updateAllCheck();
			mAdapter.notifyDataSetChanged();
		}
	}
}
