/*
 * Provides a serial-port style link that carries bytes as UDP datagrams over Wi-Fi. connect parses
 * a target string, and when it names an SSID it joins that network through two broadcast receivers
 * before starting a ReaderThread. The ReaderThread opens the socket, starts a WriterThread and
 * posts each received datagram to the handler as message 2. write and sendData queue outgoing
 * bytes for the WriterThread, which sends them through the current reader's socket to host:port.
 * socketLock keeps the reader's close and the writer's send from interleaving, and disconnect
 * unregisters the receivers, stops the reader and releases the Wi-Fi lock.
 */
package com.cyvefen.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.cyvefen.aTelloPilot.ConfigManager;
import com.cyvefen.utils.AppLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class WifiUdpConnection extends BleSerialPort {
	private WifiManager wifiManager = null;
	private WifiManager.WifiLock wifiLock = null;
	private final Context context;

	private ReaderThread readerThread = null;
	private WriterThread writerThread = null;
	/**
	 * Shared by the reader's shutdown and finally block and by sendPacket on the writer thread, so
	 * closing the socket and sending on it do not run at the same time in those places.
	 */
	private Object socketLock = new Object();

	private String ssid;
	private String password;
	private String host;
	private int port;

	private BroadcastReceiver connReceiver = null;
	private BroadcastReceiver stateReceiver = null;

	/**
	 * Time in milliseconds of the last reconnect started by the connection receiver, used to keep
	 * reconnects at least 3000 ms apart; at zero the first mismatch reconnects at once.
	 */
	private long lastReconnectTime = 0;

	public WifiUdpConnection(Context ctx, Handler handler) {
		super(ctx, handler);

		context = ctx;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		setPortName("MAIN");

		// Taken for the object's whole life and released only in disconnect, and only if still
		// held.
		wifiLock = wifiManager.createWifiLock("UDPSerialPort");
		wifiLock.acquire();
	}

	@Override
	public String getAddress() {
		return host;
	}

	private String ipToString(int i) {
		return (i >> 0 & 0xFF)  + "." +
				(i >> 8 & 0xFF) + "." +
				(i >> 16 & 0xFF) + "." +
				(i >> 24 & 0xFF);
	}

	private void stopReaderThread() {
		if (readerThread != null) {
			readerThread.shutdown();
		}
	}

	/**
	 * Stops the reader and drops to state 0, then adds a configuration for ssid (WPA-PSK when a
	 * password is set, open otherwise). It enables the matching configured network, disables every
	 * other one with a non-null SSID and asks the manager to reconnect.
	 */
	private void reconnectWifi() {
		stopReaderThread();
		setState(0);

		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = String.format("\"%s\"", ssid);
		if (password != null) {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wc.preSharedKey = String.format("\"%s\"", password);
		} else {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		wifiManager.addNetwork(wc);

		wifiManager.disconnect();
		List<WifiConfiguration> networkList = wifiManager
				.getConfiguredNetworks();

		for (WifiConfiguration i : networkList) {
			if (i.SSID != null) {
				// Configured SSIDs are stored in quotes, so the target is quoted the same way
				// before comparing.
				if(i.SSID.equals('"' + ssid + '"') == true) {
					wifiManager.enableNetwork(i.networkId, true);
				}else{
					wifiManager.disableNetwork(i.networkId);
				}
			}
		}
		wifiManager.reconnect();
		AppLogger.logDebug("WIFI ReConnect to : %s", ssid);
	}

	private void registerConnReceiver() {
		if (connReceiver != null)
			return;

		connReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info != null && info.isConnected()) {
					// get your SSID
					String conSSID = wifiManager.getConnectionInfo().getSSID();
					if (conSSID != null && conSSID.length() >= 2) {
						// The reported SSID is quoted, so the first and last characters are
						// stripped before the name is compared with ssid.
						conSSID = conSSID.substring(1, conSSID.length() - 1);
						AppLogger.logDebug("WIFI CONNECTED : %s [G]%s,%x [L]%s,%x", conSSID, ipToString(wifiManager.getDhcpInfo().gateway), wifiManager.getDhcpInfo().gateway,
								ipToString(wifiManager.getDhcpInfo().ipAddress), wifiManager.getDhcpInfo().ipAddress);

						// A null ssid accepts any network. Otherwise a different network triggers
						// a reconnect, limited to one every 3 seconds.
						if ((ssid != null)&&(!conSSID.equals(ssid))) {
							AppLogger.logDebug("Wrong or disconnected : %s", conSSID);
							if ((System.currentTimeMillis() - lastReconnectTime) > 3000) {
								reconnectWifi();
								lastReconnectTime = System.currentTimeMillis();
							}
						} else {
                            // Without a local address nothing can be sent yet, so a later
                            // broadcast must start the reader.
                            if (wifiManager.getDhcpInfo().ipAddress == 0)
                                return;

                            int ip = wifiManager.getDhcpInfo().gateway;
                            if (ip == 0)
                                ip = (wifiManager.getDhcpInfo().ipAddress & 0xFFFFFF)|(1 << 24);

                            // Each connected broadcast starts a fresh reader, so the old one is
                            // shut down first.
                            stopReaderThread();
                            host = ipToString(ip);
                            readerThread = new ReaderThread(host, port);
                            readerThread.setName(getPortName());
                            readerThread.start();
						}
					}
				}
			}
		};

		IntentFilter intent = new IntentFilter();
		intent.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(connReceiver, intent);
	}

	/**
	 * Waits for Wi-Fi to report enabled, hands over to the connection receiver, reconnects if the
	 * current network is not ssid, then unregisters itself. If the SSID cannot be read, it stays
	 * registered for the next broadcast.
	 */
	private void registerStateReceiver() {
		//Broadcast sent when WiFi is changed [enabled]
		if (stateReceiver != null)
			return;

		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				int WIFI_STATE = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				AppLogger.logDebug("WIFI STATE : %d", WIFI_STATE);

				if (WIFI_STATE == WifiManager.WIFI_STATE_ENABLED){
					String currentWifi = wifiManager.getConnectionInfo().getSSID();
                    if (currentWifi != null && currentWifi.length() >= 2) {
                        currentWifi = currentWifi.substring(1, currentWifi.length() - 1);
                        AppLogger.logDebug("WIFI cur:%s - to:%s", currentWifi, ssid);
                        registerConnReceiver();

                        if (!currentWifi.equals(ssid)) {
                            reconnectWifi();
                        }
                        if (stateReceiver != null) {
                            context.unregisterReceiver(stateReceiver);
                            stateReceiver = null;
                        }
                    } else {
                        AppLogger.logDebug("WIFI cur is null or empty !!!");
                    }
				}
			}
		};

		IntentFilter intent = new IntentFilter();
		intent.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		context.registerReceiver(stateReceiver, intent);
	}

	@Override
	public synchronized void connect(Object remoteDevice) {
		// Format: [ssid[;password]];host[:port]
		String target = (String) remoteDevice;
		int start = target.indexOf(';');
		int last = target.lastIndexOf(';');

		if (start < 0) {
			onConnectionFailed();
			return;
		}
		AppLogger.logDebug("%s %d %d", target, start, last);
		if (start == last) {
			if (start == 0) {
				ssid = null;
			} else {
				ssid = target.substring(0, last);
			}
			password = null;
		} else {
			ssid = target.substring(0, start);
			password = target.substring(start + 1, last);
		}
		target = target.substring(last + 1);

		int index = target.indexOf(':');
		if (index < 0) {
			host = target;
			port = 7770;
		} else {
			host = target.substring(0, index);
			port = Integer.valueOf(target.substring(index + 1));
		}

		AppLogger.logDebug("%s - Connect :%s pass:%s  %s:%d", getPortName(), ssid, password != null ? "****" : null, host, port);

		// State 2 is set before any networking, and the reader moves it to 3 once running.
		setState(2);

		// In debug mode only one reader is started, and its run sets state 3 without opening a
		// socket.
		if(ConfigManager.debugEnabled){
			if (readerThread != null)
				return;
			readerThread = new ReaderThread(host, port);
			readerThread.start();
			return;
		}

		AppLogger.logDebug("WIFI enabled : %d", wifiManager.isWifiEnabled() ? 1 : 0);

		wifiManager.setWifiEnabled(true);
		// With an SSID, the reader starts only after the receivers have joined the network;
		// without one, it starts at once against the parsed host.
		if (ssid != null && ssid.length() != 0) {
			registerStateReceiver();
		} else {
			AppLogger.logDebug("here !!!");
			readerThread = new ReaderThread(host, port);
			readerThread.setName(getPortName());
			readerThread.start();
		}
	}

	/**
	 * Queues the caller's array as is, so changing it before it is sent changes the datagram; with
	 * no writer yet the data is dropped.
	 */
	public void sendData(byte[] data) {
		if (writerThread != null)
			writerThread.enqueue(data);
	}

	@Override
	public void write(byte[] buff, int start, int len) {
		// The slice is copied so the caller may reuse buff as soon as this returns.
		byte[] data = new byte[len];
		System.arraycopy(buff, start, data, 0, len);

		if (writerThread != null)
			writerThread.enqueue(data);
	}

	@Override
	public synchronized void disconnect() {
		AppLogger.logDebug("%s - stop", getPortName());

		if (connReceiver != null) {
			AppLogger.logDebug("%s - mWiFiConReceiver unregister !!!", getPortName());
			context.unregisterReceiver(connReceiver);
			connReceiver = null;
		}

		if (stateReceiver != null) {
			AppLogger.logDebug("%s - mWiFiOnReceiver unregister !!!", getPortName());
			context.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}

		if (readerThread != null) {
			stopReaderThread();
		}

		setState(0);

		if (wifiLock.isHeld())
			wifiLock.release();
	}

	private class ReaderThread extends Thread {
		private DatagramSocket socket = null;
		private final String host;
		private final int port;
		private int failureCount;

		public ReaderThread(String vIp, int vPort) {
			host = vIp;
			port = vPort;
			failureCount = 0;
		}

		/**
		 * The local port is chosen by the system. Returns false, logging why, when creation fails
		 * or the thread has already been interrupted, and closes the socket in the second case.
		 */
		private boolean openSocket() {
			String errorMsg;

			if (socket != null) {
				socket.close();
				socket = null;
			}

			try {
				socket = new DatagramSocket();
			} catch (SocketException e) {
				AppLogger.logError(e.toString());
			}

			errorMsg = "socket is null";
			if (socket != null) {
				errorMsg = "interrupted";
				if (!Thread.currentThread().isInterrupted()) {
					return true;
				}

				if(socket != null) {
					socket.close();
					socket = null;
				}
			}
			AppLogger.logError(errorMsg);

			return false;
		}

		/**
		 * The writer is interrupted as well, because its blocking take only ends by interrupt.
		 */
		public void shutdown() {
			if(writerThread != null)
				writerThread.interrupt();
			interrupt();
			// closing the socket ends a receive that waits for a datagram
			synchronized (socketLock) {
				if (socket != null)
					socket.close();
			}
		}

		/**
		 * The host is resolved on every call, and a packet is dropped silently when the socket is
		 * null or sending fails.
		 */
		public void sendPacket(byte[] bytes){
			InetAddress inetAddress = null;
			try {
				inetAddress = InetAddress.getByName(host);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return;
			}

			DatagramPacket packet = new DatagramPacket(bytes, bytes.length, inetAddress, port);

			synchronized (socketLock){
				if (socket != null) {
					try {
						socket.send(packet);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}

		@Override
		public void run() {
			if(ConfigManager.debugEnabled){
				setState(3);
				return;
			}

			if (!openSocket()) {
				onConnectionFailed();
				return;
			}
			// Each reader starts its own writer and replaces the field, so enqueue always reaches
			// the newest one.
			writerThread = new WriterThread();
			writerThread.setName(getPortName());

			try {
				writerThread.start();
			} catch (IllegalThreadStateException e) {
				e.printStackTrace();
				AppLogger.logError("%s - START ERROR", getName());
			}

			setDeviceName(String.format("%s - %s:%d[UDP]", ssid, WifiUdpConnection.this.host, WifiUdpConnection.this.port));
			setState(3);

			try {
				// Datagrams longer than 32768 bytes are cut to the buffer size by receive.
				byte[] buff = new byte[32768];
				DatagramPacket packet = new DatagramPacket(buff, buff.length);
				// Timeout 0 blocks receive indefinitely; shutdown closes the socket to end it.
				socket.setSoTimeout(0);

				while (!Thread.currentThread().isInterrupted()) {
					try {
						socket.receive(packet);
					} catch (IOException e) {
						// a new socket takes over, until more than 5 errors
						e.printStackTrace();
						// The count is never reset, so the sixth error over the thread's life ends
						// the loop. When shutdown closes the socket, receive throws here and
						// openSocket sees the interrupt, so the loop ends.
						if (++failureCount > 5 || !openSocket())
							break;
						continue;
					}
					int len = packet.getLength();
					if (len > 0) {
						// Exactly len bytes are copied into a new array that the handler receives
						// as obj, with len as arg1, independent of the reused buff.
						ByteBuffer rBuf = ByteBuffer.allocate(len);
						rBuf.order(ByteOrder.LITTLE_ENDIAN);
						rBuf.put(packet.getData(), 0, len);
						((Buffer) rBuf).flip();
						getHandler().obtainMessage(2, len, 0,
								rBuf.array()).sendToTarget();
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			} finally {
				// Runs after shutdown too, so onConnectionLost is reported on every exit of the
				// loop.
				if (socket != null) {
					synchronized (socketLock) {
						socket.close();
						socket = null;
					}
				}
				onConnectionLost();
				AppLogger.logDebug("%s - ReaderThread finished !!!", getName());
			}
		}
	}

	private class WriterThread extends Thread {

		/**
		 * Unbounded, so offer does not refuse data and nothing limits its growth.
		 */
		private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

		public WriterThread() {
		}

		public void enqueue(byte[] arr) {
			if (queue != null)
				queue.offer(arr);
		}

		@Override
		public void run() {
			byte[] bs;

			AppLogger.logDebug("%s - WiFiWriter thread started !!!", getName());

			while (!Thread.currentThread().isInterrupted()) {
				if (queue != null) {
					try {
						// Blocks until data arrives; an interrupt breaks the loop, and data is
						// dropped if no reader exists.
						bs = queue.take();
					} catch (InterruptedException e) {
						break;
					}

					if (bs != null && readerThread != null) {
						readerThread.sendPacket(bs);
					}

					continue;
				}

				try {
					sleep(10);
				} catch (InterruptedException e) {
					AppLogger.logError(e.toString());
				}
			}
			AppLogger.logDebug("%s - WriterThread thread finished !!!", getName());
		}
	}
}
