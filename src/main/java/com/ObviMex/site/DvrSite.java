package com.ObviMex.site;

/**
 * One recorder to connect to: a stored DDNS site or a cloud device turned into a site.
 */
public class DvrSite {
	/**
	 * String fields start empty rather than null.
	 */
	public String m_strName = "";
	public String m_strIP = "";
	public int m_iPort;
	public String m_strID = "";
	public String m_strPW = "";
	public String m_Mac = "";
	/** True when m_strPW already holds the SHA-256 hex of the password. */
	public boolean m_sha256pw;
	/** True when the viewer must refuse a recorder whose MAC differs from m_Mac. */
	public boolean check_mac;
}
