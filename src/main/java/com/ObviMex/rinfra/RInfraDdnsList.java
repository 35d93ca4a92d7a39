/*
 * Shows the stored DDNS sites in a ListView whose first row is a search box, and lets the user
 * search them, open one, edit or delete it, add a new one, or go to the setup or login screens.
 * The rows come from mListDevices, which holds either all or a filtered subset of the same DvrSite
 * objects kept in the shared RInfraDdnsManager.mSiteArray. Deletions change mSiteArray and its
 * file first, then mListDevices, then redraw the list. Adding and editing happen in
 * RInfraDdnsEdit, started for a result, and onActivityResult rebuilds or just redraws the list
 * when it returns.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;

import java.util.ArrayList;

public class RInfraDdnsList extends Activity implements View.OnClickListener{
    private ListView mListView; 											//DVR 리스트
    private ArrayList<DvrSite> mListDevices;	//DVR 리스트 홀딩
    public RappManager mRappManager;
    private RInfraDdnsManager mRInfraDdnsManager;
    /**
     * True for two seconds after the first back press; while it is set, a second back press closes
     * the screen.
     */
    boolean mFlag=false;

    private EditText	mSearchText;				//DVR 검색 텍스트 박스
    private Button		mSearchCancel;			//DVR 검색 취소 버튼
    private DvrSite mSelectedDevice;
    private Button  mLoginBtn;
    public RInfraAlert mAlert= new RInfraAlert(this);

    /**
     * Main-thread handler: message 0 is posted two seconds after the first back press and clears
     * mFlag, so a later press shows the quit toast again instead of exiting.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mFlag = false;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        setContentView(R.layout.rinfra_ddns_list);
        mRappManager = RappManager.getInstance();
        mRappManager.setContext(this);

        findViewById(R.id.add_device).setOnClickListener(this);
        findViewById(R.id.goto_setup).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);

        // The manager is a singleton that reads the saved site file only on its first creation, so
        // later screens share the same mSiteArray.
        mRInfraDdnsManager = RInfraDdnsManager.getInstance(this);

        mLoginBtn = (Button) findViewById(R.id.login);

        // The login button is hidden but still laid out when the static RappManager flag is false,
        // so the layout does not shift.
        if(RappManager.mRinfraSigmaDdnsSigmaLoginBtn == false){
            mLoginBtn.setVisibility(View.INVISIBLE);
        }

        // dvrListCreate must run first, because dvrListReflash casts the adapter that
        // dvrListCreate sets on mListView.
        dvrListCreate();
        dvrListReflash();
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
    public void onBackPressed() {
        // mSearchCancel is null until the search row has been built, and it is visible only while
        // search mode is on, so back first leaves the search and restores the full list instead of
        // exiting.
        if (mSearchCancel != null && (mSearchCancel.getVisibility() != View.GONE)) {
            ((CustomAdapter) mListView.getAdapter()).searchCancelAction();
        } else {
            // Double press to exit: the first press shows a toast, sets mFlag and schedules
            // message 0 in 2000 ms, and a second press before then calls super and closes the
            // screen.
            if (!mFlag) {
                Toast.makeText(this, R.string.quit_message, Toast.LENGTH_SHORT).show();
                mFlag =true;
                mHandler.sendEmptyMessageDelayed(0, 2000);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);

        // A cancelled add or edit screen changed nothing, so the list is left as it is.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // After an add, search mode is ended and mListDevices is rebuilt from mSiteArray, so the
        // new site appears even if the list had been filtered.
        if(requestCode == DDNS_SITE_ADD) {
            ((CustomAdapter) mListView.getAdapter()).searchModeFinish();
            makeAllList();
            dvrListReflash();
        }
        else if(requestCode == DDNS_SITE_MODIFY) {
            // makeAllList copies references, so when the edit screen changes the stored DvrSite in
            // place, that same object is already in mListDevices and a redraw shows the new
            // fields.
            dvrListReflash();
        }
    }


    /**
     * The list is filled before the adapter is attached, because the adapter's getCount reads
     * mListDevices.
     */
    void dvrListCreate() {
        makeAllList();

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(new CustomAdapter());
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
    void dvrListReflash() {
        ((CustomAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    void makeAllList() {
        // Replaces mListDevices with a new list that holds the same DvrSite objects as mSiteArray,
        // in the same order, which also drops any search filter.
        mListDevices = new ArrayList<DvrSite>();
        for (DvrSite temp : mRInfraDdnsManager.mSiteArray) {
            mListDevices.add(temp);
        }
    }

    //디바이스리스트 메뉴 생성
    void deviceMenu(DvrSite site) {
        // Kept in a field so the dialog callbacks act on the site whose menu was opened most
        // recently.
        mSelectedDevice = site;
        final String[] ITEMS = {getString(R.string.modify), getString(R.string.delete)};

        AlertDialog.Builder builder = RappManager.makeAlert(this)
                .setTitle(mSelectedDevice.m_strName);
        builder.setItems(ITEMS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item)
                {
                    case 0:
                        // The edit screen gets the site's index in mSiteArray, not its row,
                        // because rows follow the filtered list; for example, if a search shows
                        // only the third stored site, row 1 is mListDevices index 0 and mSiteArray
                        // index 2.
                        int position = mRInfraDdnsManager.mSiteArray.indexOf(mSelectedDevice);
                        Intent intent1 = new Intent(RInfraDdnsList.this, RInfraDdnsEdit.class);
                        intent1.putExtra("index", position);
                        startActivityForResult(intent1, DDNS_SITE_MODIFY);
                        break;

                    case 1:  	//디바이스 삭제
                        // Delete asks for confirmation first, and only the confirm callback
                        // removes the site.
                        mAlert.askAlert(getString(R.string.notice),getString(R.string.delete_message) , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the site from both the stored array and the visible list
                                // so they stay in step.
                                mRInfraDdnsManager.mSiteArray.remove(mSelectedDevice);
                                // The file is rewritten right after the removal so the deletion
                                // persists.
                                mRInfraDdnsManager.saveFile(RInfraDdnsList.this);
                                mListDevices.remove(mSelectedDevice);
                                dvrListReflash();
                            }
                        });
                        break;
                }

                // Closes the item menu; the delete confirmation is a separate dialog with its own
                // lifetime.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.create().show();
    }
    /**
     * Row 0 is always the search box and rows 1 to n map to mListDevices[position - 1].
     */
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Number of extra leading rows; getCount adds it and the site lookups subtract one.
         */
        final private int ENABLE_LIST_SEARCH = 1;

        /**
         * Inflated once and reused, so the search text and focus survive list refreshes.
         */
        private View					mSearchView		= null;							//DVR 검색 리스트

        public CustomAdapter() {
            mInflater = (LayoutInflater) RInfraDdnsList.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // For example, 3 sites give 4 rows, and an empty list still has one row, the search
            // box.
            return mListDevices.size() + ENABLE_LIST_SEARCH;    //디바이스리스트 포지션 개수를 계산
        }

        @Override
        public Object getItem(int position) {
            // Row 0 is the search box, so it returns an empty string rather than a site.
            if (position == 0) {
                return "";
            }

            return mListDevices.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        void serachAction(String key) {
            // Builds a new mListDevices from the sites whose names contain the key, ignoring case,
            // in stored order; for example, "gate" matches "Main Gate" and "GATE 2". The full list
            // is not kept here, and makeAllList rebuilds it.
            mListDevices = new ArrayList<DvrSite>();
            for (DvrSite site : mRInfraDdnsManager.mSiteArray) {
                if (site.m_strName.toLowerCase().contains(key.toLowerCase())) {
                    mListDevices.add(site);
                }
            }
            notifyDataSetChanged();
        }

        void searchModeFinish() {
            // Does nothing when the search row is not built or search mode is off; otherwise it
            // hides the keyboard, clears the text and focus, and hides the cancel button, but
            // leaves the list as it is.
            if (mSearchCancel == null || mSearchCancel.getVisibility() == View.GONE) {
                return;
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                mSearchText.setText("");
                mSearchText.clearFocus();
                mSearchCancel.setVisibility(View.GONE);
            }
        }

        void searchCancelAction() {
            searchModeFinish();
            // The list is rebuilt only when its size differs from mSiteArray; a filter of
            // mSiteArray that kept every site already holds all the same objects.
            if (mRInfraDdnsManager.mSiteArray.size() != mListDevices.size()) {
                makeAllList();
                notifyDataSetChanged();
            }
        }
        @Override
        public View getView(int position, View ConvertView, ViewGroup Parent) {
            if (position == 0)
            {
                if (mSearchView == null) {
                    mSearchView = mInflater.inflate(R.layout.rinfra_item_search, null);
                    mSearchText = (EditText)mSearchView.findViewById(R.id.search_text);
                    mSearchText.clearFocus();
                    mSearchCancel = (Button)mSearchView.findViewById(R.id.search_cancel);
                    // Hidden until the text field gains focus; its visibility is what marks search
                    // mode everywhere else.
                    mSearchCancel.setVisibility(View.GONE);
                }

                // Listeners are set again each time row 0 is drawn, and each call replaces the
                // earlier listener, so there is still only one of each.
                mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            mSearchCancel.setVisibility(View.VISIBLE);
                        }
                    }
                });

                mSearchText.setOnEditorActionListener( new TextView.OnEditorActionListener(){
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                        // A hardware Enter sends both a down and an up event, and only ACTION_DOWN
                        // or a null event (a keyboard action) goes on, so one press searches once.
                        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                            return false;

                        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        {
                            String key = v.getText().toString();
                            // An empty query counts as a cancel and restores the full list.
                            if (key.length() == 0) {
                                searchCancelAction();
                            } else {
                                serachAction(v.getText().toString());
                            }
                        }
                        // Returns false so the event is not consumed and default handling still
                        // runs.
                        return false;
                    }});

                mSearchCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchCancelAction();
                    }
                });

                return mSearchView;
            }	//end if( position==0 ) //

            final DvrSite dvrsite = mListDevices.get(position - 1);    //포지션 받은 인덱스의 디바이스리스트의 디바이스 정보를 가져옴
            final View view;
            // Every row shares one view type, so the recycled view can be the search row; reusing
            // it for a site would break the search box, so a new site row is inflated instead.
            if (ConvertView != null && (mSearchView != ConvertView)) {
                view = ConvertView;
            } else {
                view = mInflater.inflate(R.layout.rinfra_item_site, null);
            }

            TextView name = (TextView) view.findViewById(R.id.device_name);

            //디바이스 이름 대입
            name.setText(dvrsite.m_strName);

            View device_menu_button = view.findViewById(R.id.btn_device_menu);
            // Listeners are set on every bind and capture the final dvrsite, so a recycled row
            // acts on the site it now shows.
            device_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceMenu(dvrsite);
                }
            });

            //디바이스 접속
            view.findViewById(R.id.device_liveview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check_mac is set on the shared DvrSite object itself, the same one held in
                    // mSiteArray, before it is handed to RappManager.gotoDvrSite.
                    dvrsite.check_mac = true;
                    mRappManager.gotoDvrSite(dvrsite, null);
                }
            });

            // The connection type indicator in the shared row layout is always hidden in this
            // list.
            view.findViewById(R.id.device_connecttype).setVisibility(View.INVISIBLE);

            return view;
        }
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if( id==R.id.add_device ) {
            // Adding is refused with an alert once mSiteArray holds 250 sites; it counts the
            // stored sites, not the filtered rows.
            if (mRInfraDdnsManager.mSiteArray.size() >= 250) {
                AlertDialog.Builder builder = RappManager.makeAlert(this);
                builder.setTitle(R.string.fail).setMessage(R.string.max_site_list);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return;
            }
            Intent intent = new Intent(this, RInfraDdnsEdit.class);
            // Passes -1 as the index, where the modify path passes a real position in mSiteArray.
            intent.putExtra("index", -1);
            startActivityForResult(intent, RInfraDdnsList.DDNS_SITE_ADD);
        }
        else if (id == R.id.goto_setup) {
            Intent intent = new Intent(this, RInfraSetup.class);
            intent.putExtra("DDNSMODE", true);
            startActivity(intent);
        }
        else if(id == R.id.login){
            Intent intent = new Intent(this, RInfraLogin.class);
            // Clears the task so the login screen is the only one left, closes this screen and
            // saves DDNS mode as off.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.finish();
            RInfraCommon.getInstance().saveDdnsmode(false);
        }
    }

    /**
     * Request codes that onActivityResult uses to tell an add from an edit.
     */
    public static final int DDNS_SITE_ADD	    = 1;
    public static final int DDNS_SITE_MODIFY	= 2;
}
