/*
 * Adds a new DVR site entry or edits an existing one, chosen by the "index" extra: a non-negative
 * index loads that site from RInfraDdnsManager for editing, and a negative one starts an empty
 * form. The save button checks the fields. An edit is written back at once. A new site is first
 * test-connected through ScanDvrSite on the shared DvrManager, and it is stored only if that
 * succeeds. The QR button fills the form from a camera scan or a gallery image decoded with ZXing,
 * then parsed by QrcodeManager. Connection results come back as Handler messages to
 * ScanDvrSiteCallback, which closes the progress dialog and then either stores the site or shows
 * an alert.
 */
package com.ObviMex.rinfra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;
import com.ObviMex.site.QrcodeManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.rifatron.sdk.DvrManager;
import com.rifatron.sdk.Rfnet;

import java.io.File;
import java.io.IOException;

public class RInfraDdnsEdit extends Activity implements View.OnClickListener{
	
	/**
	 * Position of the edited site in RInfraDdnsManager, or negative when adding. It is also the
	 * index that modifySite writes back to.
	 */
	private int selectedIndex;
	
	public RInfraAlert mAlert = new RInfraAlert(this);
	
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Holds the stored site in edit mode and is null in add mode. onClick uses this null check to
	 * choose between modifySite and addSite.
	 */
	private DvrSite mModifiSite;
	
	private RInfraDdnsManager mRInfraDdnsManager;
	// placeholder shown in the password field while editing, meaning "keep the stored password"
	private final static String CHECK_PW = "*s'*"; 
	
	private EditText mEtName;
	private EditText mEtIP;
	private EditText mEtPort;
	private EditText mEtID;
	private EditText mEtPW;
	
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
		super.onBackPressed();
	}
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rinfra_ddns_edit);
		
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so an intent without "index" opens the first
		// stored site for editing.
		selectedIndex = extras.getInt("index");
		
		mRInfraDdnsManager = RInfraDdnsManager.getInstance(this);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {	
				onBackPressed();
			}
		});

		mEtName = (EditText)findViewById(R.id.DVR_Add_EditView_Name);
		mEtIP = (EditText)findViewById(R.id.DVR_Add_EditView_IP);
		mEtPort = (EditText)findViewById(R.id.DVR_Add_EditView_Port);
		mEtID = (EditText)findViewById(R.id.DVR_Add_EditView_ID);
		mEtPW = (EditText)findViewById(R.id.DVR_Add_EditView_Password);
		
		((Button) findViewById(R.id.btn_qrcode)).setOnClickListener(this);
		((Button) findViewById(R.id.DVR_Add_BtnDVRAdd)).setOnClickListener(this);
		
		// In edit mode the QR button is hidden and the password field gets the placeholder instead
		// of the stored password. modifySite later compares the field against that placeholder.
		if( selectedIndex >= 0 )
		{
			((TextView) findViewById(R.id.title)).setText(R.string.modify);
			findViewById(R.id.btn_qrcode).setVisibility(View.GONE);
			
			mModifiSite = mRInfraDdnsManager.getSite(selectedIndex);
			mEtName.setText(mModifiSite.m_strName);
			mEtIP.setText(mModifiSite.m_strIP);
			mEtPort.setText(Integer.toString(mModifiSite.m_iPort));
			mEtID.setText(mModifiSite.m_strID);
			mEtPW.setText(CHECK_PW);
		}
		else
		{
			mModifiSite = null;
			// In add mode the QR option is only offered on API level 15 (ICE_CREAM_SANDWICH_MR1)
			// and above.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
				findViewById(R.id.btn_qrcode).setVisibility(View.GONE);
		}
	}
	
	@Override 
	public void onClick(View v) {
		// Fields are checked top to bottom, and only the first empty one raises a warning. The
		// port is the one field that may stay empty.
		if( v.getId() == R.id.DVR_Add_BtnDVRAdd )
		{
			if(mEtName.getText().toString().length()==0)
			{
				
				mAlert.warningAlert(getString(R.string.no_site_name));
				return;
			}
			
			if(mEtIP.getText().toString().length()==0)
			{
				mAlert.warningAlert(getString(R.string.no_ip_host));
				return;
			}
			
			// a P2P address needs no port
			if(RappManager.getSiteType(mEtIP.getText().toString()) != RappManager.SITE_TYPE_P2P)
			{
				if(mEtPort.getText().toString().length()==0)
				{
					mAlert.warningAlert(getString(R.string.no_port));
					return;
				}
			}
	 		
			if(mEtID.getText().toString().length()==0)
			{
				mAlert.warningAlert(getString(R.string.no_user_name));
				return;
			}
			
			if(mEtPW.getText().toString().length()==0)
			{
				mAlert.warningAlert(getString(R.string.no_password));
				return;
			}
			
			// Edits are saved without a connection test and finish here. Adds finish later, in
			// addSiteSuccess, and only after the scan succeeds.
			if( mModifiSite != null )
			{				
				modifySite();
				// RESULT_FIRST_USER tells the caller the site list changed.
				setResult(RESULT_FIRST_USER);
				finish();
			}
			else
			{
				addSite();
			}
		}
		else if( v.getId() == R.id.btn_qrcode )
		{
			String[] items = new String[]{getString(R.string.site_add_qr_camera), getString(R.string.site_add_qr_album)};
			AlertDialog.Builder builder = RappManager.makeAlert(this)
					.setTitle(R.string.add_site);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int idx) {
					dialog.dismiss();
					if(idx==0){
						// A false result launches the chooser at once. The request codes match the
						// cases in onRequestPermissionsResult, which starts the same flow after a
						// grant.
						if(!RappManager.appCheckPermissionWithCode(RInfraDdnsEdit.this,Manifest.permission.CAMERA,PERMISSION_CODE_CAMERA))
							siteAddQrcodeCam();			
					}else if(idx==1){
						if(!RappManager.appCheckPermissionWithCode(RInfraDdnsEdit.this,Manifest.permission.READ_EXTERNAL_STORAGE,PERMISSION_CODE_ALBUM))
							siteAddQrcodeAlbum();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}

	private static final int PERMISSION_CODE_CAMERA = 11;
	private static final int PERMISSION_CODE_ALBUM = 12;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each request here asks for a single permission, so only the first grant result is
		// checked. A denial silently drops the action.
		if(grantResults == null || grantResults.length == 0) return;
		if (grantResults[0] == PackageManager.PERMISSION_DENIED){
			return;
		}
		
		switch (requestCode) {
		case PERMISSION_CODE_CAMERA:
			siteAddQrcodeCam();
			break;
		case PERMISSION_CODE_ALBUM:
			siteAddQrcodeAlbum();
			break;
		}
	}
	
	/**
	 * Request codes for startActivityForResult, told apart again in onActivityResult.
	 */
	public static final int DDNSSITE_QRCODE_CAM = 4;
	public static final int DDNSSITE_QRCODE_ALBUM = 5;
	private void siteAddQrcodeCam(){
		Intent intent = new Intent(RInfraDdnsEdit.this, CaptureActivity.class);
		// NO_HISTORY keeps the capture screen off the back stack once it returns.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction("com.google.zxing.client.android.SCAN");
		startActivityForResult(intent, DDNSSITE_QRCODE_CAM);
	}
	
	private void siteAddQrcodeAlbum(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		// The picker is asked to crop and write to temp.jpg, but onActivityResult reads the picked
		// image from data.getData(), not from this file.
		Uri mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/temp.jpg"));
		intent.putExtra("crop", "true");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		intent.putExtra("noFaceDetection", true);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, DDNSSITE_QRCODE_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// cancelled
		if (resultCode == RESULT_CANCELED)
			return;

		// The capture activity returns the decoded text in the SCAN_RESULT extra. It goes through
		// the same parser as a gallery image.
		if (requestCode == DDNSSITE_QRCODE_CAM){
			Bundle extras = data.getExtras();
			String scanResult = extras.getString("SCAN_RESULT");
			qrcodeStringParse(scanResult);
		}
		else if (requestCode == DDNSSITE_QRCODE_ALBUM){
			Uri mImageCaptureUri = data.getData();
			Bitmap bitmap = null;
			Result rawResult = null;
			try {
				Dlog.d("bcwtest", " onActivityResult mImageCaptureUri = " + mImageCaptureUri);
				bitmap = android.provider.MediaStore.Images.Media
						.getBitmap(getContentResolver(), mImageCaptureUri);
			} catch (IOException e) {
				Dlog.d("bcwtest", " onActivityResult e = " + e);
				e.printStackTrace();
			}
			Dlog.d("bcwtest", " onActivityResult 1");
			if (bitmap != null) {
				Dlog.d("bcwtest", " onActivityResult 2");

				// shrink so that the longer side is about 400 pixels
				int scale = 1;
				if (bitmap.getWidth() > bitmap.getHeight()) {
					
					if (bitmap.getWidth() > 400)
						scale = bitmap.getWidth() / 400;		
				} else {
					if (bitmap.getHeight() > 400)
						scale = bitmap.getHeight() / 400;						
				}
				
				if (scale > 1){
					Bitmap bitmap_scale = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale, true);
					// The full-size bitmap is recycled once the scaled copy replaces it. Only the
					// copy is used from here on.
					bitmap.recycle();
					bitmap = bitmap_scale;
				}

				rawResult = qrcodeDecoding(bitmap);

				// If the upright image yields nothing, one retry is made on a copy rotated 90
				// degrees. The unrotated bitmap is recycled first.
				if (rawResult == null) {	
					int bw = bitmap.getWidth();
					int bh = bitmap.getHeight();
	
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					// rotated bitmap
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bw,
							bh, matrix, true);
					bitmap.recycle();
					rawResult = qrcodeDecoding(rotatedBitmap);
				}
			}
			
			if (rawResult != null) {
				Dlog.d("bcwtest", " rawResult = "
						+ rawResult.toString());
				Dlog.d("bcwtest", " rawResult fromat = "
						+ rawResult.getBarcodeFormat().toString());
				// Result's string form is its decoded text, which goes to the same parser used for
				// camera scans.
				qrcodeStringParse(rawResult.toString());
			} else {
				qrcodeFail();
			}
		}
	}
	
	public void qrcodeFail(){
		mAlert.warningAlert(getString(R.string.unknown_qr_code));
	}

	/**
	 * Copies the bitmap's ARGB pixels into a luminance source and binarizes it with
	 * HybridBinarizer. MultiFormatReader then tries its supported formats. A ReaderException means
	 * no code was found and gives null. The bitmap passed in is not recycled here.
	 */
	public Result qrcodeDecoding(Bitmap bitmap) {
		Result rawResult = null;
		MultiFormatReader multiFormatReader = new MultiFormatReader();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
				bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(
				bitmap.getWidth(), bitmap.getHeight(), pixels);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
	
		try {
			rawResult = multiFormatReader.decode(binaryBitmap);
		} catch (ReaderException re) {
			// no code found, return null

		} finally {
			multiFormatReader.reset();
		}

		return rawResult;
	}

	/**
	 * Kept as a field so the chooser's click listener can map the picked row back to its address.
	 */
	private String[] mSelectSites;
	
	public void qrcodeStringParse(String qrcodeData) {
		QrcodeManager.QrcodeData qrcodeDataObj = new QrcodeManager().qrcodeDecryption(qrcodeData);
		if (qrcodeDataObj == null) {
			qrcodeFail();
			return;
		}

				
		// Non-empty addresses are gathered in a fixed order: domain, public IP, private IP, then
		// P2P. At most four are filled, so the array of ten never overflows.
		String[] sites = new String[10];
		int addressCount = 0;
		if (qrcodeDataObj.domainUrl.length() > 0)
			sites[addressCount++] = qrcodeDataObj.domainUrl;
		if (qrcodeDataObj.publicIP.length() > 0)
			sites[addressCount++] = qrcodeDataObj.publicIP;
		if (qrcodeDataObj.privateIP.length() > 0)
			sites[addressCount++] = qrcodeDataObj.privateIP;
		if (qrcodeDataObj.p2pUrl.length() > 0)
			sites[addressCount++] = qrcodeDataObj.p2pUrl;
			
		// Port and user ID are held here until an address is chosen. A bad port fails the whole
		// code even when addresses exist.
		mQrcodeSite = new DvrSite();
		// A port that is empty or not a number makes it an unreadable code.
		try {
			mQrcodeSite.m_iPort = Integer.parseInt(qrcodeDataObj.port);
		} catch (NumberFormatException e) {
			qrcodeFail();
			return;
		}
		mQrcodeSite.m_strID = qrcodeDataObj.userID;
		
		if (addressCount == 0)
		{
			qrcodeFail();
			return;
		}
		else if( addressCount == 1 )
		{
			qrcodeSelectSite(sites[0]);
		}
		else
		{
			mSelectSites = new String[addressCount];
			for( int i = 0; i < addressCount; i++ )
				mSelectSites[i] = sites[i];
			
			AlertDialog.Builder builder = RappManager.makeAlert(this)
					.setTitle(R.string.ip_host);
			builder.setItems(mSelectSites, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					qrcodeSelectSite(mSelectSites[which]);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}
	
	private DvrSite mQrcodeSite;
	
	/**
	 * Fills address, port and user ID from the parsed code. The name is set to the address only
	 * when empty, so a typed name is kept. The password is never filled and must still be typed,
	 * since validation requires it.
	 */
	public void qrcodeSelectSite(String address)
	{
		mQrcodeSite.m_strIP = address;
		if( mEtName.getText().toString().length() == 0 )
			mEtName.setText(mQrcodeSite.m_strIP);
		mEtIP.setText(mQrcodeSite.m_strIP);
		mEtPort.setText("" + mQrcodeSite.m_iPort);
		mEtID.setText("" + mQrcodeSite.m_strID);
	}

	/**
	 * Builds the new site, replacing apostrophes in the name with "-". It stores the typed
	 * password unhashed with m_sha256pw false, because the connection test decides whether to hash
	 * it.
	 */
	public void addSite(){
		DvrSite newSite = new DvrSite();
		newSite.m_strName = mEtName.getText().toString().replace("'", "-");
		newSite.m_strIP = mEtIP.getText().toString();
		// An empty port is stored as 0. This case is reachable only for a P2P address, where
		// validation skips the port.
		newSite.m_iPort = mEtPort.getText().toString().length() > 0 ? Integer.parseInt(mEtPort.getText().toString()) : 0;
		newSite.m_strID = mEtID.getText().toString();
		newSite.m_strPW = mEtPW.getText().toString();
		newSite.m_sha256pw = false;
		
		// The dialog is indeterminate and not cancelable. The key listener below therefore handles
		// Back, stopping the scan and consuming the key, so the dialog stays up until the callback
		// dismisses it.
		mProgressDialog = ProgressDialog.show( this, null, getString(R.string.rinfra_waiting), true, false );
		mProgressDialog.setOnKeyListener( new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if( keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled() )
				{
					if( mScanDvrSite != null )
						mScanDvrSite.scanStop();					
					return true;
				}
				return false;
			}
		});
		
		// The constructor begins connecting immediately. The Handler is created on the UI thread,
		// so the callback can touch views and dialogs.
		mScanDvrSite = new ScanDvrSite(newSite, new Handler(new ScanDvrSiteCallback()));
	}
	
	public ScanDvrSite mScanDvrSite;
	
	public final static int RINFRADDNS_SCAN_SUCCESS = 1;
	public final static int RINFRADDNS_SCAN_FAIL = 2;
	public final static int RINFRADDNS_SCAN_STOP = 3;
	
	/**
	 * Pairs the tested site with an optional payload, such as the error value shown on failure.
	 */
	public class ScanResult
	{
		public DvrSite dvrSite;
		public Object extObj;
		public ScanResult(DvrSite dvrSite, Object extObj )
		{
			this.dvrSite = dvrSite;
			this.extObj = extObj;
		}
	}
	
	/**
	 * A one-shot connection test. The constructor stops any running DVR session, registers this
	 * object as the shared DvrManager's listener, and starts the site. A negative start result
	 * fails at once. Only the first sendCallback posts a message.
	 */
	public class ScanDvrSite implements DvrManager.DvrManagerListener {
		DvrSite dvrSite;		
		Handler handler;
		private DvrManager mDvrManager;
		
		public ScanDvrSite( DvrSite site, Handler handler )
		{
			this.dvrSite = site;
			this.handler = handler;	
			
			mDvrManager = DvrManager.getInstance();
			mDvrManager.stopDvr();
			mDvrManager.setDvrManagerListener(this); 
			
			if(startFirstDvr(dvrSite) < 0)
				sendCallback(RINFRADDNS_SCAN_FAIL);
		}
		
		public void scanStop()
		{
			Log.d("bcwtest","########################## 111 scanStop");
			sendCallback(RINFRADDNS_SCAN_STOP);
		}
		
	    public int startFirstDvr(DvrSite mFirstDvrSite) {	        
	        Rfnet.DvrSite protocolSite = new Rfnet.DvrSite();
	        protocolSite.dvr_url = mFirstDvrSite.m_strIP;
	        protocolSite.dvr_port = mFirstDvrSite.m_iPort;
	        protocolSite.dvr_id = mFirstDvrSite.m_strID;
	        protocolSite.dvr_pw = mFirstDvrSite.m_strPW;
	        protocolSite.is_sha256str = mFirstDvrSite.m_sha256pw ? 1 : 0;
	        return mDvrManager.startDvr(protocolSite);
	    }
	    
	    /**
	     * Clears the handler after use, so later events such as a Back press after a failure post
	     * nothing. Every call still unregisters the listener and stops the DVR.
	     */
	    public void sendCallback( int what, Object obj )
		{
			if( handler != null )
			{
				Message msg = Message.obtain(handler, what, new ScanResult(dvrSite, obj));
	            handler.sendMessage(msg);
			}
			
			handler = null;
			mDvrManager.setDvrManagerListener(null);
			mDvrManager.stopDvr();
		}
		
		public void sendCallback( int what )
		{
			sendCallback( what, null );
		}

		@Override
		public void onDvrMessage(int what, Object obj) {
			// Messages 2 and 4 end the test as a failure and pass obj along as the code. Message 3
			// carries a Rfnet.DvrStatus and ends it as a success. Any other message is ignored.
			switch(what)
			{
				case 2:
				case 4:
					sendCallback(RINFRADDNS_SCAN_FAIL, obj);
					break;
				case 3:{
					// status received: keep the MAC and hash the password for newer protocols
					Rfnet.DvrStatus dvrStatus = (Rfnet.DvrStatus)obj;
					// Stores the MAC without separators and in upper case, so "aa:bb:cc:dd:ee:ff"
					// becomes "AABBCCDDEEFF".
					dvrSite.m_Mac = dvrStatus.mac_addr.replace(":", "").toUpperCase();
					Log.d("bcwtest", "dvrStatus.mac_addr = " + dvrStatus.mac_addr);
				    // The password is hashed for protocol 1 at version 2 or above, and for any
				    // protocol 2 device. For example, protocol 1 at version 1.5 keeps the plain
				    // password.
				    if( (dvrStatus.net_protocol == 1 &&  Float.valueOf(dvrStatus.net_version) >= 2) ||
				        dvrStatus.net_protocol == 2 )
				    	mRInfraDdnsManager.sha256PW(dvrSite, RInfraDdnsEdit.this);
				    sendCallback( RINFRADDNS_SCAN_SUCCESS ); 
                    break;
                }
  			}	
		}
		
		@Override
		public void onDvrAudioData(Rfnet.DvrStream dvrStream) {

		}
	}
	
	/**
	 * Runs on the UI thread for every outcome. It always closes the dialog and drops the scan.
	 * STOP takes no further action, SUCCESS stores the site, and FAIL shows an alert.
	 */
	public class ScanDvrSiteCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			ScanResult scanResult = (ScanResult)msg.obj;
			
			mProgressDialog.dismiss();
			mProgressDialog = null;
			mScanDvrSite = null;
			
			switch( msg.what )
			{
				case RINFRADDNS_SCAN_SUCCESS:					
					addSiteSuccess( scanResult.dvrSite );
					break;
				case RINFRADDNS_SCAN_FAIL:
					String addstr = getString(R.string.connect_fail);
					// The failure text gets the device's value appended, as in "<connect_fail
					// text>\n code : <value>".
					if( scanResult.extObj != null )
						addstr += "\n code : " + scanResult.extObj; 
						
					mAlert.warningAlert(addstr);
					break;
			}
			return false;
	  }
	};
	
	/**
	 * Stores the site with the MAC and any hashed password it gained during the scan, then reports
	 * the change to the caller and closes.
	 */
	public void addSiteSuccess(DvrSite newSite){
		mRInfraDdnsManager.addSite(newSite, this);
		setResult(RESULT_FIRST_USER);
		finish();	
	}

	
	/**
	 * Rebuilds the site from the form. An unchanged placeholder keeps the stored password and its
	 * hash flag. Any other text replaces it as a plain, unhashed password. The result is written
	 * over index selectedIndex without a connection test.
	 */
	public void modifySite(){
		
		DvrSite newSite = new DvrSite();
		newSite.m_strName = mEtName.getText().toString().replace("'", "-");
		newSite.m_strIP = mEtIP.getText().toString();
		newSite.m_iPort = mEtPort.getText().toString().length() > 0 ? Integer.parseInt(mEtPort.getText().toString()) : 0;
		newSite.m_strID = mEtID.getText().toString();
		if(CHECK_PW.equals(mEtPW.getText().toString())){
			newSite.m_strPW = mModifiSite.m_strPW;
			newSite.m_sha256pw = mModifiSite.m_sha256pw;
		}else{
			newSite.m_strPW = mEtPW.getText().toString();
			newSite.m_sha256pw = false;
		}
		mRInfraDdnsManager.modifySite(newSite, selectedIndex, this);
	}
	

}
