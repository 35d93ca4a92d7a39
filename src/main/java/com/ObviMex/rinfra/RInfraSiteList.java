/*
 * Shows the signed-in user's device list, taken from RInfraCommon's login data, together with a
 * search row, per-device menus and a rotating notice banner, and routes each user action either to
 * another screen or to a server request. onCreate reads the login data and relaunches the app if
 * there is none. It then builds the list adapter and the notice flipper, and may open a device
 * picked by a "nextCode" extra or by the saved auto-connect preference. Server requests go through
 * RInfraCommon request methods with Handler.Callback fields, and each callback dismisses the
 * shared mProgressDialog before checking result and then returnValue. mSelectedDevice is set by
 * the menus before a request is sent and is read back by the callbacks, while mListDevices is the
 * filtered view of mDeviceItemList that the adapter draws.
 */
package com.ObviMex.rinfra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.LoginRemember;
import com.ObviMex.rinfra.RInfraCommon.RspAddShare;
import com.ObviMex.rinfra.RInfraCommon.RspData;
import com.ObviMex.rinfra.RInfraCommon.RspDeviceItem;
import com.ObviMex.rinfra.RInfraCommon.RspGetDevKey;
import com.ObviMex.rinfra.RInfraCommon.RspLogin;
import com.ObviMex.rinfra.RInfraCommon.RspModifyDevice;
import com.ObviMex.rinfra.RInfraCommon.RspNoticeItem;
import com.ObviMex.rinfra.RInfraCommon.RspShareList;
import com.ObviMex.site.DvrSite;
import com.google.zxing.client.android.CaptureActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements View.OnClickListener so the toolbar buttons registered in onCreate all share the
 * single onClick dispatcher below.
 */
public class RInfraSiteList extends Activity implements View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * which screen returned.
	 */
	public static final int RINFRA_CALL_PUSH = 1;
	public static final int RINFRA_CALL_QRCODE_CAM = 4;
	public static final int RINFRA_CALL_SETUP = 5;

    private ProgressDialog mProgressDialog = null;
    /**
     * Dialog helper bound to this activity; every warning, notice and confirmation on this screen
     * goes through it.
     */
    public RInfraAlert mAlert = new RInfraAlert(this);
    public RInfraCommon mRInfraCommon;
    private RInfraPush mRInfraPush;
    public RappManager mRappManager;

	/**
	 * Page indicator views, one per notice slot up to five; noticeDelayNext swaps their
	 * backgrounds to mark the notice being shown.
	 */
	View[] mNoticePageArray; 
	
    /**
     * Opens the QR scanner with the scan action. NO_HISTORY keeps the scanner off the back stack,
     * and the scanned text comes back to onActivityResult under RINFRA_CALL_QRCODE_CAM.
     */
    void goToQrcode() {
		Intent i = new Intent(this, CaptureActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.setAction("com.google.zxing.client.android.SCAN");
		startActivityForResult(i, RINFRA_CALL_QRCODE_CAM);
    	
    }
    
    /**
     * Request code for the camera permission prompt raised from the add-device dialog;
     * onRequestPermissionsResult matches it to resume scanning.
     */
    private static final int PERMISSION_CODE_CAMERA = 11;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only the first grant result is checked because the camera is the only permission
    	// requested with this code.
    	if (grantResults == null || grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
			//user do not approve the permission, just return
			return;
    	}
        switch (requestCode) {
    	case PERMISSION_CODE_CAMERA:
    		goToQrcode();
    		break;
    	}
	}
	
    
	@Override
	public void onClick(View v) {
    	// Dispatches the toolbar buttons by view id; ids not listed here are ignored.
    	int ID = v.getId();
    	if (ID == R.id.gotopushlist) {
            Intent intent = new Intent(this, RInfraPushList.class);
            startActivityForResult(intent, RINFRA_CALL_PUSH);
    	} else if (ID == R.id.goto_setup) {
    		startActivityForResult(new Intent(this, RInfraSetup.class), RINFRA_CALL_SETUP);
    	} else if (ID == R.id.map_viewer) {
    		// The map viewer only opens if at least one device has a non-empty position; if every
    		// device's position is null or empty, a warning is shown instead.
    		boolean mark = false;
    		for (RspDeviceItem dvr: mDeviceItemList) {
        		if (dvr.position != null && dvr.position.length() > 0) {
        			mark = true;
        			break;
        		}
    		}
    		if (mark == true) {
                startActivity(new Intent(this, RInfraMapViewer.class));
    		} else {
    			mAlert.warningAlert(getString(R.string.rinfra_map_no_data));
    		}
    	} else if (ID == R.id.goto_ipc) {
            // getLaunchIntentForPackage returns null when the package is not installed, so
            // addCategory then throws and the catch opens the package's store page instead.
            try {
            	// 해당 어플리케이션 실행 예
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.danale.video");
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
            } catch (Exception e) {
                try {
                    // A second failure, for example when nothing can handle the store URL, is
                    // swallowed so the tap simply does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.danale.video")));
                } catch (Exception e2) {
                }
            }
    	} else if (ID == R.id.add_device) {
    		// Asks the user to confirm before scanning; permission is checked only after they
    		// accept.
    		mAlert.askAlert(getString(R.string.add) + " - " + getString(R.string.site_add_qr_camera),
    				getString(R.string.rinfra_qrcode_msg), new DialogInterface.OnClickListener() {
  		      	          @Override
		      	          public void onClick(DialogInterface arg0, int arg1) {
		      	              // This returns when appCheckPermissionWithCode reports true;
		      	              // onRequestPermissionsResult then opens the scanner under
		      	              // PERMISSION_CODE_CAMERA once the user grants permission.
		      	              if (RappManager.appCheckPermissionWithCode(RInfraSiteList.this,
		      	            		  Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA) == true) {
		      	            	  return;
		      	              }
		      	              goToQrcode();
		      			  }
    			  });
    	}
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rinfra_list);

        mRInfraPush = RInfraPush.getInstance(this);
        mRappManager = RappManager.getInstance();
        mRappManager.setContext(this);
        
        mRInfraCommon = RInfraCommon.getInstance();
        // Everything after this point reads login data, so without it the app's launch intent is
        // started again and this screen closes at once.
        if (mRInfraCommon.getLoginData() == null) {
        	Log.d("bcwtest", "~~~~~~~~~~~~~~~~~~~~~~~~~ ######################## RInfraSiteList finish");
        	Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName() );
        	startActivity(i);
        	finish();
        	return;
        }
        // Uses the login data's own device list object, so later changes to the login data's list
        // are seen here until the login callback assigns a new list.
        mDeviceItemList = mRInfraCommon.getLoginData().devices;
        
        mTextView = (TextView) findViewById( R.id.title );
        mImageView = (ImageView) findViewById( R.id.imageTitle );
        
        // The title icon is fetched in the background only when a URL is present; otherwise the
        // text title stays visible.
        if (mRInfraCommon.getLoginData().mana_icon_url != null && mRInfraCommon.getLoginData().mana_icon_url.length() >0) {
        	new LoadImage().execute(mRInfraCommon.getLoginData().mana_icon_url);     
        }

        // Records whether a device was opened automatically, which decides the fallback taken
        // after each search loop.
        boolean autoOpen = false;
        // The push list button works only when push is enabled; otherwise it stays in the layout
        // but is invisible.
        if( RInfraPush.getInstance(this).enablePush() )
        	findViewById( R.id.gotopushlist ).setOnClickListener(this);
        else
    		findViewById(R.id.gotopushlist).setVisibility(View.INVISIBLE);

        findViewById( R.id.goto_setup ).setOnClickListener(this);
        findViewById( R.id.add_device ).setOnClickListener(this);
        // Non-subscribers lose the group_add section entirely (GONE, so it takes no space).
        if (mRInfraCommon.isSubscriber() == false) {
        	findViewById( R.id.group_add ).setVisibility(View.GONE);
        }
        findViewById( R.id.map_viewer ).setOnClickListener(this);
        findViewById( R.id.goto_ipc ).setOnClickListener(this);
        // The IPC shortcut row is shown only when RappManager enables it.
        if(RappManager.mEnableIPC)
        	findViewById( R.id.ll_ipc ).setVisibility(View.VISIBLE);
        

    	// dvrListCreate attaches the adapter that dvrListReflash casts, so the two must run in
    	// this order.
    	dvrListCreate();
	    dvrListReflash();
        
        // Builds the notice banner, which also reads the login data checked above.
        noticeViewInit();
        
        
        // Optional extra from whoever started this screen; it either asks for the push list or
        // gives the tail of a device MAC.
        String nextCode = getIntent().getStringExtra("nextCode");
        
        
        String alert_msg = mRInfraCommon.getLoginData().alert_msg;
        String alert_url = mRInfraCommon.getLoginData().alert_url;
        
        // Only one of these branches runs: a server alert message wins, then the push list
        // request, then a MAC match on nextCode, then the saved auto-connect device.
        if (alert_msg != null && alert_msg.length() > 0) {
        	// "service_warning" is a key that is replaced by the localized warning string; any
        	// other message is shown as sent.
        	if (alert_msg.equals("service_warning")) {
        		alert_msg = getString(R.string.rinfra_service_warning);
        	}
        	if (alert_url != null && alert_url.length() > 0) {
		        mAlert.noticeAlertWithUrl(alert_msg, alert_url);
        	} else {
        		mAlert.warningAlert(alert_msg);
        	}
        } else if (nextCode != null && nextCode.equals("goPushlist")) {
            Intent intent = new Intent(this, RInfraPushList.class);
            startActivityForResult(intent, RINFRA_CALL_PUSH);
        } else if (nextCode != null && nextCode.length() > 0) {
        	for (RspDeviceItem dvr: mDeviceItemList) {
        		// Matches on the tail of the MAC: colons are removed, both sides are lowercased
        		// and the last nextCode.length() characters are compared. For "00:11:22:AA:BB:CC"
        		// and nextCode "AABBCC", "aabbcc" equals "aabbcc", so that device opens.
        		String dvrMac = dvr.mac_address.replace(":", "");
        		dvrMac = dvrMac.toLowerCase();
        		dvrMac = dvrMac.substring(dvrMac.length() - nextCode.length());
        		if (dvrMac.equals(nextCode.toLowerCase())) {
        			dvrStart(dvr.toDvrSite(), null);
        			autoOpen = true;
        			break;
        		}
        	}
        	if (autoOpen == false) {
        		mAlert.warningAlert("No Search Device : " + nextCode);
        	}
        } else if (mRInfraCommon.mPrefAutoConnect.length() > 0) {
        	for (RspDeviceItem dvr: mDeviceItemList) {
        		if (dvr.mac_address.equals(mRInfraCommon.mPrefAutoConnect)) {
        			dvrStart(dvr.toDvrSite(), null);
        			autoOpen = true;
        			break;
        		}
        	}
        	if (autoOpen == false) {
        		mRInfraCommon.saveAutoConnect("");
        	}
        }
    }

    /**
     * Turns scanned QR text into a lowercase "xx:xx:xx:xx:xx:xx" MAC and asks the server to add
     * it. It accepts 12 bare hex digits or 17 characters with colons; any bad character stops the
     * copy early, so the result is shorter than 17 and rejected below.
     */
    void verifyQrstring(String result) {
    	String mac = "";
    	if (result != null) {
    		if (result.length() == 12) {
		        // Lowercasing first means uppercase hex digits in the QR code are accepted too.
		        byte[] b1 = result.toLowerCase().getBytes();
		        for (int i=0; i<b1.length; i++) {
		        	// 48–57 and 97–102 are the ASCII codes of '0'–'9' and 'a'–'f'.
		        	if (48 <= b1[i] && b1[i] <= 57 || 97 <= b1[i] && b1[i] <= 102) {
		        		mac = mac + new String(b1, i, 1);
		        		// A colon follows every odd index except the last (i = 1, 3, 5, 7, 9),
		        		// giving 12 digits plus 5 colons = 17. Example: "001122AABBCC" becomes
		        		// "00:11:22:aa:bb:cc".
		        		if (i%2 == 1 && i < 11) {
		        			mac = mac + ":";
		        		}
		        		continue;
		        	} else {
		        		break;
		        	}
		        }
    		} else if (result.length() == 17) {
		        byte[] b1 = result.toLowerCase().getBytes();
		        for (int i=0; i<b1.length; i++) {
		        	// In the 17-character form, indexes 2, 5, 8, 11 and 14 must be ':' and every
		        	// other index a hex digit.
		        	if (i%3 == 2) {
		        		if (b1[i] != ':') {
		        			break;
		        		}
		        		mac = mac + new String(b1, i, 1);
		        	} else if (48 <= b1[i] && b1[i] <= 57 || 97 <= b1[i] && b1[i] <= 102) {
		        		mac = mac + new String(b1, i, 1);
		        	} else {
		        		break;
		        	}
		        }
    		}
	        
    	}
        // Null input, an unexpected length or a stopped copy all leave mac shorter than 17 and end
        // here with the unknown-QR warning.
        if (mac.length() != 17) {
	        mAlert.warningAlert(getString(R.string.unknown_qr_code));
	        return;
        }

        // The duplicate check is an exact string comparison, so it only catches stored MACs
        // written in the same lowercase colon form.
        for (RspDeviceItem dvr: mDeviceItemList) {
        	if (dvr.mac_address.equals(mac)) {
	            mAlert.warningAlert(getString(R.string.rinfra_existme));
	            return;
        	}
        }
            // A return of 0 means the request was sent; the spinner is shown only then, and
            // mAddDeviceOnMobileCallback dismisses it.
            if (mRInfraCommon.requestAddDeviceOnMobile(mac, mAddDeviceOnMobileCallback) == 0) {
            	mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
            }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Any code but RESULT_CANCELED goes on and reads extras from the returned intent.
        if (resultCode == RESULT_CANCELED) {
        	return;
        }
        
        // The scanner returns its text in the "SCAN_RESULT" extra.
        if (requestCode == RINFRA_CALL_QRCODE_CAM) {
            Bundle bunde = i.getExtras();
            String result = bunde.getString("SCAN_RESULT");
            verifyQrstring(result);
        } else if (requestCode == RINFRA_CALL_PUSH) {
			// The push list returns the device MAC and a play time; the matching device is opened
			// at that time, and nothing happens if no MAC matches.
			String select_mac = i.getStringExtra("select_mac");
			Date select_time = (Date) i.getSerializableExtra("play_time");
			for (RspDeviceItem dvr: mDeviceItemList) {
				Dlog.d("bcwtest", "dvr.m_Mac = " + dvr.mac_address + ", play_time = " + select_time);
				if (dvr.mac_address.equals(select_mac)) {
					dvrStart(dvr.toDvrSite(), select_time);
					break;
				}
			}
        } else if (requestCode == RINFRA_CALL_SETUP) {
        	// The setup screen reports a logout request through this extra. On confirmation, the
        	// saved password is blanked while the remember flag and user ID are kept, the login
        	// data is cleared and the login screen replaces this one.
        	boolean logout = i.getBooleanExtra("logout", false);
        	if (logout == true) {
        		mAlert.askAlert(getString(R.string.rinfra_logout),getString(R.string.rinfra_ask_logout),new DialogInterface.OnClickListener() {
	      	          @Override
	      	          public void onClick(DialogInterface arg0, int arg1) {
	      	        	LoginRemember pref = mRInfraCommon.getLoginRemember();
	      	        	mRInfraCommon.setLoginRemember(pref.isCheck, pref.userID, "");
	      	        	mRInfraCommon.setLoginData("", "", null);
	                    Intent j = new Intent(RInfraSiteList.this, RInfraLogin.class);
	                    startActivity(j);
	            	    finish();
	      			}
	              });
        	}
        }
    }

    /**
     * Skips silently when the site or its IP is missing; otherwise RappManager opens the
     * monitor-mirroring view for the site.
     */
    public void dvrMonitorStart(DvrSite dSite) {
    	if (dSite != null && dSite.m_strIP != null) {
    		mRappManager.gotoDvrMonitorSite(dSite);
    	}
    	return;
    }
    
    /**
     * Same guard as dvrMonitorStart. The date is passed through unchanged: list taps pass null,
     * and the push list passes the selected play time.
     */
    public void dvrStart(DvrSite dSite, Date date) {
    	if (dSite != null && dSite.m_strIP != null) {
    		mRappManager.gotoDvrSite(dSite, date);
    	}
    	return;
    }
    
    
    
	@Override
	public void onStart() {
		super.onStart();
		// activityStart and activityStop bracket the visible lifetime so RappManager can track
		// this screen.
		RappManager.activityStart(this, false);
	}

	@Override
	public void onStop() {
		RappManager.activityStop(this);
		super.onStop();
	}

    @Override
	protected void onDestroy() {
    	// Nulling mNoticeHandler makes both its handleMessage and noticeDelayNext return early, so
    	// a notice message still pending from the 5-second loop does nothing after destroy.
    	mHandler = null;
    	mNoticeHandler = null;
		super.onDestroy();
	}

	/**
	 * Full device list for the account; search results are copied into mListDevices and never
	 * change this list.
	 */
	public ArrayList<RspDeviceItem> mDeviceItemList;
    private EditText mSearchText;
    private Button mSearchCancel;
    private GestureDetector mNoticeGesture;
	ViewFlipper mNoticeFlipper;
	ArrayList<RspNoticeItem> mNoticeArray;
    /**
     * Created only when there is more than one notice; null otherwise, and after destroy, which
     * stops the auto-advance loop.
     */
    private Handler mNoticeHandler;
    /**
     * Index of the notice whose page indicator is highlighted; noticeDelayNext compares it with
     * the flipper's current child.
     */
    int mNoticeIndex;
	TextView mTextView;
	ImageView mImageView;
	
    /**
     * Double-back-to-quit flag: set on the first back press and cleared by mHandler 2000 ms later.
     */
    boolean mFlag = false;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mFlag = false;
            }
        }
    };
    
	@Override
	public void onBackPressed() {
		// While search mode is active (cancel button visible), back only leaves search and
		// restores the full list.
		if(mSearchCancel != null && mSearchCancel.getVisibility() != View.GONE) {
			((CustomAdapter)mListView.getAdapter()).searchCancelAction();
			return;
		}
		if (!mFlag) {
		    Toast.makeText(this, R.string.quit_message, Toast.LENGTH_SHORT).show();
		    mFlag = true;
		    mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
	  	    // A second back within the 2-second window clears the login data before leaving, so
	  	    // the next launch requires logging in again.
	  	    mRInfraCommon.setLoginData("", "", null);
			super.onBackPressed();
		}
	}

    private ListView mListView;
    private ArrayList<RspDeviceItem> mListDevices;

    /**
     * Copies the full list into mListDevices and attaches the adapter. With no devices the whole
     * ListView, search row included, is hidden.
     */
    void dvrListCreate() {
    	makeAllList();
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(new CustomAdapter());
    	mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (mDeviceItemList.size() == 0) {
            mListView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Redraws rows from the current mListDevices; it must run after dvrListCreate has set the
     * adapter.
     */
    void dvrListReflash() {
    	((CustomAdapter)mListView.getAdapter()).notifyDataSetChanged();
    }

    /**************************************************************************
     * 리스트
     **************************************************************************/
    private class CustomAdapter extends BaseAdapter {
        /**
         * Offset for the search row: position 0 is the search box and device rows start at 1. With
         * 3 devices getCount returns 4, and position 2 maps to mListDevices index 1.
         */
        private final int ENABLE_LIST_SEARCH = 1;
    	private LayoutInflater mInflater;
        /**
         * The search row is inflated once and reused, so its EditText keeps its text and focus
         * across getView calls.
         */
        private View mSearchView = null;
        public CustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
        	return mListDevices.size() + ENABLE_LIST_SEARCH;
        }
        @Override
        public Object getItem(int position) {
        	return position == ENABLE_LIST_SEARCH - 1 ? "" : mListDevices.get(position - ENABLE_LIST_SEARCH);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Case-insensitive substring filter over the full list into a new mListDevices; for
         * example "cam" matches "Front Camera". An empty result leaves only the search row.
         */
        void serachAction(String textString) {
        	mListDevices = new ArrayList<RspDeviceItem>();
        	for (RspDeviceItem dvr: mDeviceItemList) {
        		String name = dvr.device_name.toLowerCase();
        		if (name.contains(textString.toLowerCase())) {
        			mListDevices.add(dvr);
        		}
        	}
        	this.notifyDataSetChanged();
        }
        
        /**
         * Leaves search mode: hides the keyboard, clears the text and focus, and hides the cancel
         * button. It does nothing if search mode is not active, and it does not restore the list.
         */
        void searchModeFinish() {
        	if (mSearchCancel == null) return;
        	if (mSearchCancel.getVisibility() == View.GONE) return;
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow( mSearchText.getWindowToken(), 0);
            mSearchText.setText("");
            mSearchText.clearFocus();
            mSearchCancel.setVisibility(View.GONE);
        }
        
        void searchCancelAction() {
        	searchModeFinish();
    	    // Rebuilds the full list only when the filter dropped devices, which is detected by
    	    // comparing sizes.
    	    if (mDeviceItemList.size() != mListDevices.size()) {
    	    	makeAllList();
    	    	this.notifyDataSetChanged();
    	    }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v;
        	
        	// 서치 리스트 아이템 처리
        	if (position == ENABLE_LIST_SEARCH - 1) {
        		if (mSearchView == null) {
            		mSearchView = mInflater.inflate(R.layout.rinfra_item_search, null);
                    mSearchText = (EditText) mSearchView.findViewById(R.id.search_text);
                    mSearchText.clearFocus();
                    mSearchCancel = (Button) mSearchView.findViewById(R.id.search_cancel);
                    mSearchCancel.setVisibility(View.GONE);
        		}
                mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                	@Override
            		public void onFocusChange(View v, boolean hasFocus) {
                        // Gaining focus enters search mode, and the visible cancel button is what
                        // onBackPressed and searchModeFinish test for.
                        if (hasFocus) mSearchCancel.setVisibility(View.VISIBLE);
            		} 
                });
                mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        			@Override
        			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        				// Key-up events are ignored so a hardware Enter runs the search once, not
        				// twice.
        				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return false;
        				
        				if (actionId == EditorInfo.IME_ACTION_SEARCH
        						|| event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        					String textString = v.getText().toString();
        					// Submitting an empty query acts like pressing cancel and restores the
        					// full list.
        					if (textString.length() == 0) {
        						searchCancelAction();
        					} else {
        						serachAction(textString);
        					}
        				}
        				// Returns false so the IME's default handling of the action still runs.
        				return false;
        			}
        		});
                mSearchCancel.setOnClickListener(new View.OnClickListener(){
	  		      	  @Override
	  		      	  public void onClick(View v) {
	  					  searchCancelAction();
	  				  }
	          	});
        		return mSearchView;
        	}
        	
        	// 정상리스트
            final RspDeviceItem deviceItem;
        	// Only device rows are recycled; the search view must not be reused as a device row
        	// because it is returned as a single instance for position 0.
        	if (convertView == null || mSearchView == convertView) {
                convertView = mInflater.inflate(R.layout.rinfra_item_site, null);
            }
            deviceItem = mListDevices.get(position - ENABLE_LIST_SEARCH);

            ((TextView) convertView.findViewById(R.id.device_name)).setText(deviceItem.device_name);

            // Only subscribers get the per-device menu; for others the menu area is made
            // invisible, so it keeps its space.
            if (mRInfraCommon.isSubscriber() == true 
            		) {
                convertView.findViewById(R.id.btn_device_menu).setOnClickListener(new View.OnClickListener() {
			      	          @Override
			      	          public void onClick(View v) {
			      	        	deviceMenu(deviceItem);
			      			  }
		                });
            } else {
		        v = convertView.findViewById(R.id.device_menuview);
		        v.setVisibility(View.INVISIBLE);
            }
        	// Tapping the live view opens the device with no play time.
        	convertView.findViewById(R.id.device_liveview).setOnClickListener(new View.OnClickListener() {
        	      	          @Override
        	      	          public void onClick(View v) {
        	      	        	DvrSite selSite = deviceItem.toDvrSite();
        	      			  	dvrStart(selSite, null);
        	      			  }
                          });
            
            // The connection-type button appears only when the device supports more than one type,
            // and its label shows the type currently selected.
            if (deviceItem.suportConnectCount > 1) {
                convertView.findViewById(R.id.device_connecttype).setVisibility(View.VISIBLE);
                ((Button) convertView.findViewById(R.id.device_connecttype)).setText(getConnectTypeString(deviceItem.selectConnect));
                convertView.findViewById(R.id.device_connecttype).setOnClickListener(new View.OnClickListener() {
            	      	          @Override
            	      	          public void onClick(View v) {
            	      	        	  deviceConnectType(deviceItem);
            	      			  }
                              });
            } else {
            	convertView.findViewById(R.id.device_connecttype).setVisibility(View.INVISIBLE);
            }
     
            return convertView;
        }
    }

    
    /**
     * Copies into a new list, so filtering and rebuilding never modify mDeviceItemList itself.
     */
    void makeAllList() {
    	mListDevices = new ArrayList<RspDeviceItem>();
    	for (RspDeviceItem item: mDeviceItemList) {
    		mListDevices.add(item);
    	}
    }
    
    /**
     * Menu constants double as indexes into the menuResource label array, which is sized by
     * DEVICE_MENU_MAX.
     */
    static final int DEVICE_MENU_ASREMOTE_REQUEST = 0;
    static final int DEVICE_MENU_ASREMOTE_CLOSE = 1;
    static final int DEVICE_MENU_MODIFY_NAME = 2;
    static final int DEVICE_MENU_INFO = 3;
    static final int DEVICE_MENU_SETUP = 4;
    static final int DEVICE_MENU_MONITOR = 5;
    static final int DEVICE_MENU_MAP_POINT = 6;
    static final int DEVICE_MENU_SHARE = 7;
    static final int DEVICE_MENU_MAX = 8;

    /**************************************************************************
     * 접속 메뉴 다이얼로그
     **************************************************************************/
    String getConnectTypeInfo(RspDeviceItem device, int type) {
    	// Returns the address used for a connection type: 1 gives the private IP, 2 the P2P UID,
    	// and 0 or any unknown value the public IP.
    	String info = "";
    	switch (type) {
    	case 1/*RInfraCommon.RINFRA_INFO_TYPE_PRIVATE*/:
    		info = device.private_ip;		
    		break;
    	case 2/*RInfraCommon.RINFRA_INFO_TYPE_P2P*/:
    		info = device.p2p_uid;
    		break;
    	case 0/*RInfraCommon.RINFRA_INFO_TYPE_PUBLIC*/:
    	default:
    		info = device.public_ip;		
    		break;
    	}
    	return info;
    }
    
    String getConnectTypeString(int type) {
    	// Label for a connection type; unknown values fall back to the external label, matching
    	// getConnectTypeInfo.
    	String string = "";
    	switch (type) {
    	case 1/*RInfraCommon.RINFRA_INFO_TYPE_PRIVATE*/:
    		string = getString(R.string.rinfra_internal);		
    		break;
    	case 2/*RInfraCommon.RINFRA_INFO_TYPE_P2P*/:
    		string = "P2P";
    		break;
    	case 0/*RInfraCommon.RINFRA_INFO_TYPE_PUBLIC*/:
    	default:
    		string = getString(R.string.rinfra_external);		
    		break;
    	}
    	return string;
    }
    
    /**
     * Device targeted by the open dialog or pending request; the callbacks read it, so it is set
     * before any request is sent.
     */
    private RspDeviceItem mSelectedDevice;
    void deviceConnectType(RspDeviceItem device) {
    	mSelectedDevice = device;
    	final String[] menuName = new String[4];

    	// Builds one "label - address" entry per supported type, for example "P2P - " followed by
    	// the device's p2p_uid.
    	int count = 0;
        for (int i=0; i<mSelectedDevice.suportConnectCount; i++) {
        	String info = getConnectTypeString(mSelectedDevice.suportConnectType[i])
        			+ " - "
        			+ getConnectTypeInfo(mSelectedDevice, mSelectedDevice.suportConnectType[i])
        			;
        	menuName[count++] = info;
        }
        
        // Copies into an array of exactly count entries so the dialog shows no empty rows.
        final String[] menu = new String[count];
        for (int i=0; i<menu.length; i++) {
        	menu[i] = menuName[i];
        }
        
        AlertDialog.Builder builder = RappManager.makeAlert(this).setTitle(R.string.rinfra_menu);
        builder.setItems(menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The item index follows suportConnectType order, so it maps straight back to a
				// type. After saving, the list is redrawn so the button label updates.
				mSelectedDevice.saveConnectType(mSelectedDevice.suportConnectType[which]);
			    dvrListReflash();
	            dialog.dismiss();
			}
		});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // If they clicked Cancel, just close the dialog screen
			}
	    });
        // Need to show the alert, or nothing will happen
        builder.create().show();
    }

    private EditText mDeviceName;
    /**************************************************************************
     * 메뉴 다이얼로그
     **************************************************************************/
    void deviceMenu(RspDeviceItem device) {
    	mSelectedDevice = device;
    	// The order here is the order shown in the dialog; the click index goes through menuarray
    	// to get back to the menu constant.
    	final int menuarray[] = {
    			DEVICE_MENU_ASREMOTE_REQUEST,
    			DEVICE_MENU_ASREMOTE_CLOSE,
    			DEVICE_MENU_MODIFY_NAME,
    			DEVICE_MENU_INFO,
    			DEVICE_MENU_SETUP,
    			DEVICE_MENU_MONITOR,
    			DEVICE_MENU_MAP_POINT,
    			DEVICE_MENU_SHARE
    	};
        // Labels are indexed by menu constant.
        int[] menuResource = new int[DEVICE_MENU_MAX];
    	menuResource[DEVICE_MENU_ASREMOTE_REQUEST] = R.string.rinfra_asremote_request;
    	menuResource[DEVICE_MENU_ASREMOTE_CLOSE] = R.string.rinfra_asremote_close;
    	menuResource[DEVICE_MENU_MODIFY_NAME] = R.string.rinfra_device_name_change;
    	menuResource[DEVICE_MENU_INFO] = R.string.rinfra_device_info;
    	menuResource[DEVICE_MENU_SETUP] = R.string.rinfra_device_web_setting;
    	menuResource[DEVICE_MENU_MONITOR] = R.string.rinfra_device_monitor_mirroring;
    	menuResource[DEVICE_MENU_MAP_POINT] = R.string.rinfra_map_point;
    	menuResource[DEVICE_MENU_SHARE] = R.string.rinfra_share_live;
    	
        final String[] menu = new String[menuarray.length];
        for (int i=0; i<menu.length; i++) {
        	// Looks up each label by constant, so reordering menuarray reorders the dialog without
        	// touching the labels.
        	menu[i] = getString(menuResource[menuarray[i]]);
        }
        
        AlertDialog.Builder builder = RappManager.makeAlert(this).setTitle(R.string.rinfra_menu);
        builder.setItems(menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

		    	switch (menuarray[which]) {
		    	case DEVICE_MENU_ASREMOTE_REQUEST:
		    		// For this one package constant the remote service request is not offered and
		    		// a not-supported notice is shown instead.
		    		if (RappManager.mPackage == RappManager.PACKAGE_TRUEEYESVIEWER) {
		    			mAlert.noticeAlert(getString(R.string.not_support));
		    			break;
		    		}
		    		mAlert.askAlert(getString(R.string.rinfra_asremote_request), getString(R.string.rinfra_asremote_comment) + "\n" + getString(R.string.rinfra_warning_ask), new AsRemoteRequest());
		    		break;
		    	case DEVICE_MENU_ASREMOTE_CLOSE:
		    		if (RappManager.mPackage == RappManager.PACKAGE_TRUEEYESVIEWER) {
		    			mAlert.noticeAlert(getString(R.string.not_support));
		    			break;
		    		}
		    		mAlert.askAlert(getString(R.string.rinfra_asremote_close), getString(R.string.rinfra_asremote_close_comment), new AsRemoteClose());
		    		break;
		    	case DEVICE_MENU_MODIFY_NAME:
                    {
                		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                        // Reuses the rinfra_id_search layout for its edit_id field, which is
                        // prefilled below with the current device name.
                        View dialogView = inflater.inflate(R.layout.rinfra_id_search, (ViewGroup) findViewById(R.id.layout_root));
			        	
		                AlertDialog.Builder ab = RappManager.makeAlert(RInfraSiteList.this).setTitle(R.string.rinfra_device_name_change);
		                ab.setView(dialogView);
		                mDeviceName = (EditText) dialogView.findViewById(R.id.edit_id);
		                mDeviceName.setText(mSelectedDevice.device_name);
	                    ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                	          @Override
                	          public void onClick(DialogInterface dialog, int id) {
          	        			  // Sends the new name for this MAC; mDeviceNameChangeCallback
          	        			  // applies the name the server returns.
          	        			  if(mRInfraCommon.requestDeviceNameChange(mDeviceNameChangeCallback, mSelectedDevice.mac_address, mDeviceName.getText().toString()) == 0)
          	        				  mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);			      	          }
                          });
	                    ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                	          @Override
                	          public void onClick(DialogInterface dialog, int id) {
                                // If they clicked Cancel, just close the dialog screen
	                          }
                          });
                        ab.show();
                    }
		    		break;
		    	case DEVICE_MENU_INFO:
                    {
                        // Builds the info text: MAC first, one address line per supported
                        // connection type, then the connect and web ports.
                        String info = getString(R.string.rinfra_mac_address) + " - " + mSelectedDevice.mac_address + "\n";
                        for (int i=0; i<mSelectedDevice.suportConnectCount; i++) {
                        	int infoType = mSelectedDevice.suportConnectType[i];
                        	switch(infoType) {
                            case 1/*RInfraCommon.RINFRA_INFO_TYPE_PRIVATE*/:
                            	info += "IP" + " (" + getString(R.string.rinfra_internal) + ")" + " - " + mSelectedDevice.private_ip + "\n";
                            	break;
                            case 2/*RInfraCommon.RINFRA_INFO_TYPE_P2P*/:
                            	info += "P2P" + " - " + mSelectedDevice.p2p_uid + ".p2p\n";
                            	break;
                            case 0/*RInfraCommon.RINFRA_INFO_TYPE_PUBLIC*/:
                            default:
                            	info += "IP" + " (" + getString(R.string.rinfra_external) + ")" + " - " + mSelectedDevice.public_ip + "\n";
                            	break;
                        	}
                        }
                        info += getString(R.string.rinfra_connect_port) + " - " + mSelectedDevice.client_port + "\n";
                        info += getString(R.string.rinfra_web_port) + " - " + mSelectedDevice.web_port + "\n";
			        	mAlert.normalAlert(getString(R.string.rinfra_device_info), info);
                    }
		    		break;
		    	case DEVICE_MENU_MONITOR:
		    		dvrMonitorStart(mSelectedDevice.toDvrSite());
		    		break;
		    	case DEVICE_MENU_SETUP:
		        	// Web setup is refused when the selected connection is P2P (type 2); otherwise
		        	// a device key is requested and the browser is opened from mGetDevKeyCallback.
		        	if(mSelectedDevice.selectConnect == 2)
		        	{
		        		mAlert.noticeAlert(getString(R.string.not_support) + ": P2P");
		        		break;
		        	}
                	if(mRInfraCommon.requestGetDevKey(mSelectedDevice.mac_address, mGetDevKeyCallback)==0)
                		mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);

		    		break;
		    	case DEVICE_MENU_MAP_POINT:
                    {
                    	// The map point editor receives only the device MAC.
                    	Intent i = new Intent(RInfraSiteList.this, RInfraMapSetup.class);
                    	i.putExtra("DEVICEMAC", mSelectedDevice.mac_address);
                        startActivity(i);
                    }
		    		break;
		    	case DEVICE_MENU_SHARE:
		    		if (RappManager.mPackage == RappManager.PACKAGE_TRUEEYESVIEWER) {
		    			mAlert.noticeAlert(getString(R.string.not_support));
		    			break;
		    		}
                	// Shares are cleared before the request so a previous device's shares are not
                	// shown if this one fails.
                	mRInfraCommon.mShares.clear();
                	if (mRInfraCommon.requestGetShareList(mSelectedDevice.mac_address, mGetShareListCallback) == 0) {
                		mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
                	}
		    		break;
		    	}
		    	
	            dialog.dismiss();
			}
		});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // If they clicked Cancel, just close the dialog screen
			}
	    });
        // Need to show the alert, or nothing will happen
        builder.create().show(); 
    }
    
    /**
     * Confirm listener for the remote-service request; sends it for mSelectedDevice and shows the
     * spinner only when the request was sent.
     */
    class AsRemoteRequest implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(mRInfraCommon.requestAsRemoteRegist(mAsRemoteRegistCallback, mSelectedDevice.mac_address)==0)
        		mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
        }
    }
    
    /**
     * Confirm listener for closing the remote service, following the same send-then-spinner
     * pattern as AsRemoteRequest.
     */
    class AsRemoteClose implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(mRInfraCommon.requestAsRemoteUnregist(mAsRemoteUnregistCallback, mSelectedDevice.mac_address)==0)
        		mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
        }
    }
    
    /**************************************************************************
     * 콜백
     **************************************************************************/
    private Handler.Callback mGetDevKeyCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	// Every callback first dismisses the spinner, then treats a non-zero result as a
        	// server error and anything but "success" in returnValue as a known failure whose text
        	// is shown.
        	mProgressDialog.dismiss();
        	RspGetDevKey response = (RspGetDevKey) msg.obj;
        	if (response.result != 0) {
	            mAlert.warningAlert(getString(R.string.rinfra_server_warning));
        		return false;
        	}
        	if (response.returnValue.equals("success")) {
	            // Builds the web-setup URL from the address for the currently selected connection
	            // type, the web port, MAC, https flag and the returned key. device_hash is
	            // appended as-is after the key, and the URL opens in a browser.
	            String realIP = getConnectTypeInfo(mSelectedDevice, mSelectedDevice.selectConnect);
	            String info = "https://" + RappManager.mRinfraServer + "/goMyWeb.jsp" +
	            		"?ip=" + realIP +
	            		"&port=" + mSelectedDevice.web_port + 
	            		"&mac=" + mSelectedDevice.mac_address + 
	            		"&https_enable=" + mSelectedDevice.https_enable + 
	            		"&devkey=" + response.devKey +
	            		mSelectedDevice.device_hash;
	            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(info));
	            startActivity(browserIntent);
        	} else {
	            mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
        	}
        	return false;
        }
    };

    private Handler.Callback mAddDeviceOnMobileCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	mProgressDialog.dismiss();
        	RspData response = (RspData) msg.obj;
        	if (response.result != 0) {
	            mAlert.warningAlert(getString(R.string.rinfra_server_warning));
        		return false;
        	}

            // "noregist" and "existmac" each get their own message. On "success", the app logs in
            // again with the stored ID and password so the server's updated device list replaces
            // the one shown.
            if (response.returnValue.equals("noregist")) {
    	        mAlert.warningAlert(getString(R.string.rinfra_add_fail_device));
    			return false;
            } else if (response.returnValue.equals("existmac")) {
    	        mAlert.warningAlert(getString(R.string.rinfra_add_fail_user));
    			return false;
            } else if (response.returnValue.equals("success")) {
            	// 로그인 절차 진행
        		if(mRInfraCommon.requestLogin(mRInfraCommon.getLoginID(), mRInfraCommon.getLoginPW(), mLoginCallback) == 0) {
        		        mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
        		}
            } else {
	            mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
            }
			return false;
        }
    };

    private Handler.Callback mLoginCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	// Handles the re-login after adding a device: it stores the new login data and swaps
        	// in its device list.
        	mProgressDialog.dismiss();
        	RspLogin loginData = (RspLogin) msg.obj;
        	if (loginData.result != 0) {
	            mAlert.warningAlert(getString(R.string.rinfra_server_warning));
        		return false;
        	}

        	if (loginData.returnValue.equals("success")) {
        		mRInfraCommon.setLoginData(mRInfraCommon.getLoginID(), mRInfraCommon.getLoginPW(), loginData);
        		// Assigns the new list, then shows or hides the ListView, leaves search mode and
        		// rebuilds mListDevices so the adapter draws the new devices.
        		mDeviceItemList = loginData.devices;
                if (mDeviceItemList.size() == 0) {
                    mListView.setVisibility(View.GONE);
                } else {
                	mListView.setVisibility(View.VISIBLE);
                }
        		((CustomAdapter)mListView.getAdapter()).searchModeFinish();
        		makeAllList();
			    dvrListReflash();
			    mAlert.noticeAlert(getString(R.string.rinfra_regist_success));
        	} else {
        		// Login failure here goes through noticeAlertWithFinish instead of the
        		// warningAlert used by the other callbacks.
        		mAlert.noticeAlertWithFinish(getString(R.string.rinfra_known) + "\n" + loginData.returnValue);
        	}
        	return false;
        }
    };

    private Handler.Callback mAsRemoteRegistCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	// Result of the remote-service registration request; only the message differs from the
        	// unregister callback below.
        	mProgressDialog.dismiss();
        	RspData response = (RspData) msg.obj;
        	if (response.result != 0) {
	            mAlert.warningAlert(getString(R.string.rinfra_server_warning));
        		return false;
        	}
        	
        	if (response.returnValue.equals("success")) {
        		mAlert.noticeAlert(getString(R.string.rinfra_asremote_success));
        	} else {
        		mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
        	}
        	return false;
        }
    };

    private Handler.Callback mAsRemoteUnregistCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	// Result of the remote-service unregister request, with the same checks as the
        	// register callback.
        	mProgressDialog.dismiss();
        	RspData response = (RspData) msg.obj;
        	if (response.result != 0) {
	            mAlert.warningAlert(getString(R.string.rinfra_server_warning));
        		return false;
        	}
        	
        	if (response.returnValue.equals("success")) {
        		mAlert.noticeAlert(getString(R.string.rinfra_asremote_close_success));
        	} else {
        		mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
        	}
        	return false;
        }
    };
    
    private Handler.Callback mDeviceNameChangeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	mProgressDialog.dismiss();
        	RspModifyDevice response = (RspModifyDevice) msg.obj;
        	if (response.result != 0) {
	            mAlert.warningAlert(getString(R.string.rinfra_server_warning));
        		return false;
        	}
        	if (response.returnValue.equals("success")) {
        	    mAlert.noticeAlert(getString(R.string.rinfra_modify_success));
        		// Applies the name returned by the server to the local item and redraws, so the
        		// list updates without logging in again.
        		mSelectedDevice.device_name = response.device_name;
			    dvrListReflash();
        	} else {
	            mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
        	}
        	return false;
        }
    };

    private Handler.Callback mAddShareCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	// Result of creating a share: the new share is added to the shared list, and the share
        	// list screen opens for this device.
        	mProgressDialog.dismiss();
        	RspAddShare response = (RspAddShare) msg.obj;
        	if (response.result != 0) {
	            mAlert.warningAlert(getString(R.string.rinfra_server_warning));
        		return false;
        	}
        	if (response.returnValue.equals("success")) {
        		mRInfraCommon.mShares.add(response.shareItem);
	    		Intent i = new Intent(RInfraSiteList.this, RInfraShareList.class);
	    		i.putExtra("DEVICEMAC", mSelectedDevice.mac_address);
	            startActivity(i);
        	} else {
	            mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
        	}
        	return false;
        }
    };

    private Handler.Callback mGetShareListCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	mProgressDialog.dismiss();
        	RspShareList response = (RspShareList) msg.obj;
        	if (response.result != 0) {
	            mAlert.warningAlert(getString(R.string.rinfra_server_warning));
        		return false;
        	}

        	if (response.returnValue.equals("success")) {
        		if (response.shares.size() == 0) {
        			// With no shares yet, one is created automatically. The expiry is now in
        			// seconds plus 10 days (864000 s), rounded down to the hour; for example
        			// 1000000 becomes 1864000, and 1864000 / 3600 = 517, times 3600 gives 1861200.
        			long expireTime = (System.currentTimeMillis() / 1000);
        			expireTime += 60*60*24*10;
        			expireTime = (expireTime / (60*60)) * (60*60);
    	            if (mRInfraCommon.requestAddShare(mSelectedDevice.mac_address, mSelectedDevice.selectConnect, mSelectedDevice.device_name, expireTime, getString(R.string.rinfra_lang), mAddShareCallback) == 0) {
    	                mProgressDialog = ProgressDialog.show(RInfraSiteList.this, null, getString(R.string.rinfra_waiting), true, false);
    	            }
    	            // This path returns true, unlike the other branches; the spinner shown here is
    	            // dismissed by mAddShareCallback.
    	            return true;
        		} else {
            		// Replaces the shared share list with the server's list before opening the
            		// share list screen for this device.
            		mRInfraCommon.mShares = response.shares;
		    		Intent i = new Intent(RInfraSiteList.this, RInfraShareList.class);
		    		i.putExtra("DEVICEMAC", mSelectedDevice.mac_address);
		            startActivity(i);
        		}
        	} else {
	            mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
        	}
        	return false;
        }
    };
    
    /**************************************************************************
     * 공지사항
     **************************************************************************/
    Animation mOutToLeft;
    /**
     * Slide animations are built lazily on first use and then reused for every notice change.
     */
    Animation mOutToRight;
    Animation mInFromLeft;
    Animation mInFromRight;

	/**
	 * Banner container; it takes the swipe and tap touches and is hidden when there are no
	 * notices.
	 */
	private View mNoticeView;

    /**
     * Hides the banner when there are no notices. Otherwise it adds up to five notices to the
     * flipper, hides the unused page indicators, routes touches to the gesture detector and starts
     * auto-advance when there is more than one notice.
     */
    public void noticeViewInit() {
        mNoticeView = findViewById(R.id.noticeview);
        mNoticeArray = mRInfraCommon.getLoginData().notice;
        if (mNoticeArray == null || mNoticeArray.size() == 0) {
        	mNoticeView.setVisibility(View.GONE);
        	return;
        }
        // For these two packages, the first notice is also shown as an alert.
        if (RappManager.mPackage == RappManager.PACKAGE_KPSKT || RappManager.mPackage == RappManager.PACKAGE_KPSCCTV) {
            // For these two package constants the first notice is also shown as an alert.
            mAlert.noticeAlert(mNoticeArray.get(0).notice_name);
        }

    	mNoticeGesture = new GestureDetector(this, mNoticeGestureListener);
        mNoticeFlipper = (ViewFlipper) findViewById(R.id.noticeflipper);
        int noticeSize;
        // Capped at five to match the five page indicator views below.
        for (noticeSize=0; noticeSize<mNoticeArray.size() && noticeSize < 5; noticeSize++) {
        	noticeViewItem(noticeSize);
        }
        mNoticeIndex = 0;
        mNoticePageArray = new View[5]; 
        mNoticePageArray[0] = findViewById(R.id.noti_page1);
        mNoticePageArray[1] = findViewById(R.id.noti_page2);
        mNoticePageArray[2] = findViewById(R.id.noti_page3);
        mNoticePageArray[3] = findViewById(R.id.noti_page4);
        mNoticePageArray[4] = findViewById(R.id.noti_page5);
        // Hides indicators beyond the notice count; for example, 3 notices leave pages 4 and 5
        // GONE.
        for(int i = mNoticeArray.size(); i < 5; i++) {
        	mNoticePageArray[i].setVisibility(View.GONE);
        }

    	// Only single-pointer touches reach the gesture detector, and returning true consumes
    	// every touch on the banner.
    	mNoticeView.setOnTouchListener(new View.OnTouchListener() { 
            public boolean onTouch(View v, MotionEvent event) { 
            	int pointCnt = event.getPointerCount(); 
            	if(pointCnt == 1) { 
            		mNoticeGesture.onTouchEvent(event); 
            	} 
            	return true; 
            } 
        });
    	if (mNoticeArray.size() > 1) {
        	// Each message calls noticeViewNext, which calls noticeDelayNext, which posts the next
        	// message 5 seconds later, forming the auto-advance loop.
        	mNoticeHandler = new Handler() { 
                @Override 
                public void handleMessage(Message m) {
                    if (mNoticeHandler == null) return;
                    noticeViewNext();   
                } 
            };
            noticeDelayNext();
        }
    }    
	        
    /**
     * Adds one notice to the flipper; indexes are added in order, so a flipper child index equals
     * its mNoticeArray index.
     */
    void noticeViewItem(int index) {
        RspNoticeItem noticeItem = mNoticeArray.get(index);
        View itemView = LayoutInflater.from(RInfraSiteList.this).inflate(R.layout.rinfra_noticeitem, null);
		mNoticeFlipper.addView(itemView);
		TextView text = (TextView)itemView.findViewById(R.id.notice_text);
        text.setText(noticeItem.notice_name);
	}

	/**
	 * Moves the highlight from the previous indicator to the flipper's current child, then
	 * restarts the 5-second timer. removeMessages keeps a manual swipe from stacking a second
	 * pending advance.
	 */
	public void noticeDelayNext() {
		if (mNoticeHandler == null) return;

		int prev = mNoticeIndex;
		mNoticeIndex = mNoticeFlipper.getDisplayedChild();
		if (prev != mNoticeIndex) {
			mNoticePageArray[prev].setBackgroundResource(R.drawable.rinfra_select2);
			mNoticePageArray[mNoticeIndex].setBackgroundResource(R.drawable.rinfra_select1);
		}
		mNoticeHandler.removeMessages(0);
		mNoticeHandler.sendEmptyMessageDelayed(0, 5000); 		
	}

	/**
	 * Forward transition: the current notice slides out to the left while the next one slides in
	 * from the right over 300 ms, after which the timer restarts.
	 */
	public void noticeViewNext() {
		if (mNoticeArray.size() <= 1) return;
		
    	if (mOutToLeft == null) {
	    	mOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
	    	mOutToLeft.setDuration(300);
	    	mOutToLeft.setInterpolator(new AccelerateDecelerateInterpolator());
    	}
    	if (mInFromRight == null) {
	    	mInFromRight = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f );
	    	mInFromRight.setDuration(300);
	    	mInFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
    	}
    	
		mNoticeFlipper.setOutAnimation(mOutToLeft);
		mNoticeFlipper.setInAnimation(mInFromRight);
		mNoticeFlipper.showNext();
		noticeDelayNext();
	}

	/**
	 * Backward transition, mirroring noticeViewNext: the current notice slides out right and the
	 * previous one comes in from the left.
	 */
	void noticeViewPrev() {
		if (mNoticeArray.size() <= 1) return;

    	if (mOutToRight == null) {
	    	mOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
	    	mOutToRight.setDuration(300);
	    	mOutToRight.setInterpolator(new AccelerateDecelerateInterpolator());
    	}
    	if (mInFromLeft == null) {
	    	mInFromLeft = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f );
	    	mInFromLeft.setDuration(300);
	    	mInFromLeft.setInterpolator(new AccelerateDecelerateInterpolator());
    	}
    	
		
		mNoticeFlipper.setInAnimation(mInFromLeft);
		mNoticeFlipper.setOutAnimation(mOutToRight);
		mNoticeFlipper.showPrevious();
        noticeDelayNext();
	}

    private GestureDetector.OnGestureListener mNoticeGestureListener = new GestureDetector.OnGestureListener() {
        // A fling counts as a swipe only if it travels more than 120 pixels horizontally at more
        // than 200 pixels per second.
        private static final int SWIPE_MIN_DISTANCE = 120; 
        private static final int SWIPE_THRESHOLD_VELOCITY = 200; 

         
		@Override
		public boolean onDown(MotionEvent e) {
			// Returns false from onDown; flings still reach onFling because the touch listener
			// passes every single-pointer event to the detector.
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {
			Log.d("bcwtest", "################################### onShowPress");
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The displayed child index is used straight as the notice index, which holds because
			// notices were added in order; the detail screen gets the body URL and button details.
			int idx = mNoticeFlipper.getDisplayedChild();
			Log.d("bcwtest", "################################### onSingleTapUp "  + idx);
			RspNoticeItem noticeItem = mNoticeArray.get(idx);
        	Intent i = new Intent(RInfraSiteList.this, RInfraNotice.class);
    		i.putExtra("noti_url", noticeItem.body_url);
    		i.putExtra("btn_url", noticeItem.btn_url);
    		i.putExtra("btn_name", noticeItem.btn_name);
            startActivity(i);
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A leftward fling (start x greater than end x) advances, a rightward one goes back,
            // and anything slower or shorter is ignored.
            if     (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	noticeViewNext();
            } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	noticeViewPrev();
            }
			return true;
		}
		@Override
		public void onLongPress(MotionEvent e) {
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
    };
    /**
     * Downloads the manager icon off the main thread. On success it caches the bitmap in the login
     * data and replaces the text title with the image; any failure returns null and leaves the
     * text title.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Bitmap doInBackground(String... args) {
            try {
                // The URL content is read as an InputStream and decoded; an exception on either
                // step is printed and the task returns null.
                InputStream in = (InputStream)new URL(args[0]).getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Bitmap image) {
            if(image != null){
            	mRInfraCommon.getLoginData().mana_icon_image = image;
            	mTextView.setVisibility(View.GONE);
            	mImageView.setImageBitmap(image);
            	mImageView.setVisibility(View.VISIBLE);
        
            }
        }
    }
}
