// Stand-in for the recorder SDK's DvrManager (the vendor SDK is not to be had here): one
// connection to a recorder over TCP with the line protocol of DESIGN.md; a ".p2p" address is
// resolved through Rfnet's relay table.
package com.rifatron.sdk;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DvrManager {
	private static final DvrManager sInstance = new DvrManager();
	private DvrManagerListener mListener;
	private volatile Connection mConn;
	private int mHandleCount;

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

	/** Starts connecting on a thread of its own; -1 when the address cannot be used. */
	public synchronized int startDvr(Rfnet.DvrSite site) {
		stopDvr();
		String host = site.dvr_url;
		int port = site.dvr_port;
		if (host == null || host.length() == 0)
			return -1;
		if (host.endsWith(".p2p")) {
			port = Rfnet.p2pLookup(host.substring(0, host.length() - 4));
			if (port <= 0)
				return -1;
			host = InetAddress.getLoopbackAddress().getHostAddress();
		}
		mConn = new Connection(site, host, port, mHandleCount++);
		new Thread(mConn, "DvrManager").start();
		return mConn.handle;
	}

	/** Sends QUIT and closes the connection; no message follows. */
	public synchronized void stopDvr() {
		Connection conn = mConn;
		mConn = null;
		if (conn != null) {
			conn.send("QUIT\n", null);
			conn.close();
		}
	}

	public synchronized int getDvrHandle() {
		return mConn != null && mConn.loggedIn ? mConn.handle : -1;
	}

	public void sendTwoWayAudioData(byte[] data) {
		Connection conn = mConn;
		if (conn != null)
			conn.send("TALK " + data.length + "\n", data);
	}

	/** Asks for the days of month (1-12) holding recordings; the answer comes as message 5. */
	public void requestRecordDays(int year, int month) {
		Connection conn = mConn;
		if (conn != null)
			conn.send("DAYS " + year + " " + month + "\n", null);
	}

	private class Connection implements Runnable {
		final Rfnet.DvrSite site;
		final String host;
		final int port;
		final int handle;
		final Socket socket = new Socket();
		OutputStream out;
		volatile boolean loggedIn;

		Connection(Rfnet.DvrSite site, String host, int port, int handle) {
			this.site = site;
			this.host = host;
			this.port = port;
			this.handle = handle;
		}

		@Override
		public void run() {
			DataInputStream in;
			try {
				socket.connect(new InetSocketAddress(host, port), 5000);
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				synchronized (this) {
					out = socket.getOutputStream();
				}
				send("LOGIN " + site.dvr_id + " " + site.dvr_pw + " " + site.is_sha256str + " "
						+ site.play_time + " " + (site.monitor == 1 ? "monitor" : "live") + "\n", null);
			} catch (IOException e) {
				deliver(2, -1, null);
				close();
				return;
			}
			try {
				String[] w = readLine(in).split(" ");
				if (w[0].equals("FAIL")) {
					deliver(4, Integer.valueOf(w[1]), null);
					close();
					return;
				}
				Rfnet.DvrStatus status = new Rfnet.DvrStatus();
				status.mac_addr = w[1];
				status.net_protocol = Integer.parseInt(w[2]);
				status.net_version = w[3];
				status.channels = Integer.parseInt(w[4]);
				loggedIn = true;
				deliver(3, status, null);
				while (true) {
					w = readLine(in).split(" ");
					if (w[0].equals("FRAME")) {
						Rfnet.DvrStream s = new Rfnet.DvrStream();
						s.channel = Integer.parseInt(w[1]);
						s.time = Long.parseLong(w[2]);
						s.flags = Integer.parseInt(w[3]);
						s.data = new byte[Integer.parseInt(w[4])];
						in.readFully(s.data);
						deliver(1, s, null);
					} else if (w[0].equals("AUDIO")) {
						Rfnet.DvrStream s = new Rfnet.DvrStream();
						s.data = new byte[Integer.parseInt(w[1])];
						in.readFully(s.data);
						deliver(0, null, s);
					} else if (w[0].equals("DAYS")) {
						byte[] days = new byte[31];
						for (int i = 0; i < 31; i++)
							days[i] = (byte) (w[1].charAt(i) - '0');
						deliver(5, days, null);
					}
				}
			} catch (IOException | RuntimeException e) {
				// closed by stopDvr, or the recorder went away
				if (!loggedIn)
					deliver(2, -2, null);
			}
			close();
		}

		private void deliver(int what, Object obj, Rfnet.DvrStream audio) {
			DvrManagerListener listener = mListener;
			if (mConn != this || listener == null)
				return;
			if (audio != null)
				listener.onDvrAudioData(audio);
			else
				listener.onDvrMessage(what, obj);
		}

		synchronized void send(String line, byte[] data) {
			try {
				if (out == null)
					return;
				out.write(line.getBytes("UTF-8"));
				if (data != null)
					out.write(data);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			loggedIn = false;
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new IOException("closed");
			line.write(c);
		}
		return line.toString("UTF-8");
	}
}
