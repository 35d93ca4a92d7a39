// Stand-in for a recorder (DVR) on the network: it listens on a loopback port and speaks the DVR
// line protocol of DESIGN.md with the stand-in SDK (com.rifatron.sdk.DvrManager).
package standin;

import com.rifatron.sdk.Rfnet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class DvrDevice {
	private final String mId, mPassword, mMac, mNetVersion, mP2pUid;
	private final int mChannels, mNetProtocol;
	private final List<String> mDays;
	private final byte[][] mImages;
	private final byte[] mPcm = new byte[4000];
	private final List<Socket> mClients = new CopyOnWriteArrayList<>();
	private final AtomicLong mTalkBytes = new AtomicLong();
	private ServerSocket mServer;
	private volatile String mLastMode;
	private volatile long mLastPlayTime = -1;

	/**
	 * @param mac   aa:bb:cc:dd:ee:ff form
	 * @param days  the days holding recordings, yyyy-MM-dd
	 * @param p2pUid registered with the P2P relay when not null
	 */
	public DvrDevice(String id, String password, String mac, int channels, int netProtocol,
			String netVersion, String[] days, String p2pUid) {
		mId = id;
		mPassword = password;
		mMac = mac;
		mChannels = channels;
		mNetProtocol = netProtocol;
		mNetVersion = netVersion;
		mDays = Arrays.asList(days);
		mP2pUid = p2pUid;
		mImages = new byte[channels][];
		for (int ch = 0; ch < channels; ch++)
			mImages[ch] = png(32, 24, 0x3050A0 + ch * 0x402010);
		// 0.25 s of a 440 Hz tone, 16-bit little-endian
		for (int i = 0; i < mPcm.length / 2; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			mPcm[2 * i] = (byte) v;
			mPcm[2 * i + 1] = (byte) (v >> 8);
		}
	}

	/** Starts listening; returns the loopback port. */
	public int start() throws IOException {
		mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket s = mServer.accept();
						mClients.add(s);
						new Thread(new Runnable() {
							@Override
							public void run() {
								session(s);
							}
						}, "DvrDevice session").start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		}, "DvrDevice").start();
		if (mP2pUid != null)
			Rfnet.p2pRegister(mP2pUid, mServer.getLocalPort());
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
		}
		for (Socket s : mClients)
			close(s);
	}

	/** Bytes of two-way audio (TALK) received so far. */
	public long getTalkBytes() {
		return mTalkBytes.get();
	}

	/** Mode (live/monitor) of the last LOGIN seen, null before any. */
	public String getLastMode() {
		return mLastMode;
	}

	/** Play time of the last LOGIN seen (0 = live), -1 before any. */
	public long getLastPlayTime() {
		return mLastPlayTime;
	}

	private void session(final Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			final OutputStream out = s.getOutputStream();
			String[] w = readLine(in).split(" ", -1);
			if (!w[0].equals("LOGIN") || w.length != 6) {
				send(out, "FAIL 2\n", null);
				return;
			}
			final long playTime = Long.parseLong(w[4]);
			mLastPlayTime = playTime;
			mLastMode = w[5];
			String pw = w[3].equals("1") ? RInfraServer.sha256(mPassword) : mPassword;
			if (!w[1].equals(mId) || !w[2].equals(pw)) {
				send(out, "FAIL 1\n", null);
				return;
			}
			send(out, "STATUS " + mMac + " " + mNetProtocol + " " + mNetVersion + " " + mChannels + "\n", null);
			new Thread(new Runnable() {
				@Override
				public void run() {
					stream(s, out, playTime);
				}
			}, "DvrDevice stream").start();
			while (true) {
				w = readLine(in).split(" ");
				if (w[0].equals("TALK")) {
					in.readFully(new byte[Integer.parseInt(w[1])]);
					mTalkBytes.addAndGet(Integer.parseInt(w[1]));
				} else if (w[0].equals("DAYS")) {
					StringBuilder days = new StringBuilder();
					for (int d = 1; d <= 31; d++)
						days.append(mDays.contains(String.format("%s-%02d-%02d", w[1], Integer.parseInt(w[2]), d)) ? '1' : '0');
					send(out, "DAYS " + days + "\n", null);
				} else if (w[0].equals("QUIT")) {
					break;
				}
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			close(s);
			mClients.remove(s);
		}
	}

	/** Frames of each channel and audio, four times a second, until the connection closes. */
	private void stream(Socket s, OutputStream out, long playTime) {
		long start = System.currentTimeMillis();
		try {
			while (!s.isClosed()) {
				long now = System.currentTimeMillis();
				long time = playTime > 0 ? playTime + now - start : now;
				for (int ch = 0; ch < mChannels; ch++) {
					int flags = Rfnet.FLAG_REC | (Rfnet.FLAG_MOTION << (ch % 6));
					send(out, "FRAME " + ch + " " + time + " " + flags + " " + mImages[ch].length + "\n", mImages[ch]);
				}
				send(out, "AUDIO " + mPcm.length + "\n", mPcm);
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			close(s);
		}
	}

	private static void send(OutputStream out, String line, byte[] data) throws IOException {
		synchronized (out) {
			out.write(line.getBytes("UTF-8"));
			if (data != null)
				out.write(data);
			out.flush();
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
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

	/** A w x h PNG of one colour (8-bit RGB, zlib-compressed rows). */
	private static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
			z.close();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream png = new DataOutputStream(bytes);
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
			chunk(png, "IDAT", raw.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
