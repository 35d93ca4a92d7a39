/*
 * Holds the process-wide list of DDNS sites and keeps it in a private file as enciphered JSON. The
 * singleton's constructor reads and deciphers the file once and fills mSiteArray; a missing or
 * unreadable file leaves it empty, or holding the sites parsed before the error. saveFile rewrites
 * the whole file from mSiteArray after every change made through addSite or modifySite. Screens
 * also read and remove entries in mSiteArray directly, so those callers must call saveFile
 * themselves to keep the file in step.
 */
package com.ObviMex.rinfra;

import android.content.Context;

import com.ObviMex.Dlog;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class RInfraDdnsManager {

    public Vector<DvrSite> mSiteArray = new Vector<DvrSite>();

    private static RInfraDdnsManager mInstanceDdnsManager = null;
    private static final String CIPHER_FILE_NAME = "ddnssite.json";

    /**
     * Created on the first call; the context is used only then to load the file, and later calls
     * ignore it.
     */
    public static RInfraDdnsManager getInstance(Context context) {
        if (mInstanceDdnsManager == null)
            mInstanceDdnsManager = new RInfraDdnsManager(context);
        return mInstanceDdnsManager;
    }
    private RInfraDdnsManager(Context context) {
        try {
            FileInputStream fis = context.openFileInput(CIPHER_FILE_NAME);
            // The buffer is sized to the file length and filled by one read, then deciphered in
            // place by cipherCFBDec before it is turned into a string with the default charset.
            byte[] buffer = new byte[(int) fis.getChannel().size()];
            fis.read(buffer);
            fis.close();

            RappManager.cipherCFBDec(buffer, 0, buffer.length);
            String line = new String(buffer);
            JSONObject whole = new JSONObject(line);
            JSONArray siteList = whole.getJSONArray("siteList");
            mSiteArray.clear();

            for (int i = 0; i < siteList.length(); i++) {
                DvrSite site = new DvrSite();
                JSONObject jsonSite = siteList.getJSONObject(i);

                // The opt getters give "", 0 or false when a key is absent, so an entry missing
                // sha256pw loads as a plain password.
                site.m_strName = jsonSite.optString("name");
                site.m_strIP = jsonSite.optString("ip");
                site.m_iPort = jsonSite.optInt("port");
                site.m_strID = jsonSite.optString("id");
                site.m_strPW = jsonSite.optString("pw");
                site.m_Mac = jsonSite.optString("mac");
                site.m_sha256pw = jsonSite.optBoolean("sha256pw");

                mSiteArray.add(site);
            }
        }catch (Exception e) {
            Dlog.d("bcwtest", "InitializeNew error "+e);
        }
    }
    public void addSite(DvrSite site,Context context) {
        mSiteArray.add(site);
        saveFile(context);
    }

    public void saveFile(Context context) {

        JSONObject whole = new JSONObject();

        try {
            JSONArray siteList = new JSONArray();
            for (int i = 0; i < mSiteArray.size(); i++) {
                JSONObject jsonSite = new JSONObject();
                DvrSite site = mSiteArray.elementAt(i);
                // A name of 50 bytes or more in the default encoding is cut back one character at
                // a time until it is under 50 bytes, and the shorter name is also written back
                // into the site object. For example, in UTF-8 a 20-character Korean name is 60
                // bytes and is cut to 16 characters, or 48 bytes.
                if (site.m_strName.getBytes().length >= 50) {
                    Dlog.d("bcwtest","NAME SIZE OVER = " + site.m_strName.getBytes().length+", "+site.m_strName.length());
                    for (int j = (site.m_strName.length()-1); j > 0 ; j--) {
                        String tempName = site.m_strName.substring(0,j);
                        if (tempName.getBytes().length < 50) {
                            site.m_strName = tempName;
                            Dlog.d("bcwtest","NAME SIZE OVER 2 = " + site.m_strName+", "+site.m_strName.getBytes().length+ ", "+site.m_strName.length());
                            break;
                        }
                    }
                }
                jsonSite.put("name", site.m_strName);
                jsonSite.put("ip", site.m_strIP);
                jsonSite.put("port", site.m_iPort);
                jsonSite.put("id", site.m_strID);
                jsonSite.put("pw", site.m_strPW);
                jsonSite.put("mac", site.m_Mac);
                jsonSite.put("sha256pw", site.m_sha256pw);

                siteList.put(jsonSite);
            }

            whole.put("siteList", siteList);

            // MODE_PRIVATE replaces the old file, and the JSON bytes are enciphered in place by
            // cipherCFBEnc before they are written.
            FileOutputStream fos = context.openFileOutput(CIPHER_FILE_NAME,Context.MODE_PRIVATE);
            byte[] encoded = whole.toString().getBytes();
            RappManager.cipherCFBEnc(encoded, 0, encoded.length);
            fos.write(encoded);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // Errors are only logged, so callers get no sign that the save failed.
            Dlog.d("bcwtest", "Save" + e.getMessage());
        }
    }

    public void modifySite(DvrSite site,int index,Context context) {
        // Copies the edited fields into the stored object in place; its mac and sha256pw flag are
        // kept. If the stored password is already hashed, the incoming password is hashed first,
        // unless that site is already marked as hashed.
        DvrSite modifySite = mSiteArray.elementAt(index);

        if(modifySite.m_sha256pw) {
            sha256PW(site,context);
        }
        modifySite.m_iPort = site.m_iPort;
        modifySite.m_strName = site.m_strName;
        modifySite.m_strID = site.m_strID;
        modifySite.m_strIP = site.m_strIP;
        modifySite.m_strPW = site.m_strPW;

        saveFile(context);
    }
    public DvrSite getSite(int index) {
        // Returns null only when the list is empty; otherwise the index must be within range.
        if (mSiteArray.size() > 0) {
            return mSiteArray.elementAt(index);
        }
        return null;
    }
    public void sha256PW(DvrSite site,Context context) {
        // Replaces the plain password with the lowercase hex of its SHA-256 digest and marks the
        // site as hashed. If RappManager.sha256 returns null, the site is left unchanged.
        if (site.m_sha256pw)	// if converted, then skip
            return;

        byte[] targetHash = RappManager.sha256(site.m_strPW); // make sha256
        if (targetHash != null) {
            String result = "";
            for (byte b : targetHash) {
                // Each byte becomes two hex digits, high nibble first; for example, 0x0A gives "0"
                // then "a", which keeps the leading zero that Integer.toString alone would drop.
                result += Integer.toString((b & 0xf0) >> 4, 16);
                result += Integer.toString(b & 0x0f, 16);
            }
            site.m_strPW = result;
            site.m_sha256pw = true;
        }
    }
}
