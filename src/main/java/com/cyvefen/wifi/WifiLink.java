/*
 * Joins a chosen Wi-Fi network and talks to a device over TCP, after parsing an id of the form
 * SSID[;password];IP[:PORT]. Two broadcast receivers drive the sequence. The Wi-Fi state receiver
 * waits for Wi-Fi to be enabled, registers the network-state receiver, switches networks if needed
 * and removes itself. The network-state receiver starts a TCPReader once the target SSID has a
 * DHCP address. TCPReader owns the socket: it polls it for bytes, posts them to the handler, and
 * each time its thread starts it creates a new TCPWriter that sends the queued output of write()
 * through it. disconnect() unregisters both receivers and cancels the reader, which also stops the
 * writer.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Connection progress goes out through setState with the values 0, 2 and 3, and received bytes go
 * out through getHandler(); this class passes these numbers on as they stand.
 */
public class WifiLink extends BleSerialPort {
    private final WifiManager wifiManager;
    private String ssid;
    private String password;
    /**
     * Filled by connect() from the id; after the target network is joined, the connect receiver
     * replaces host with the gateway address.
     */
    private String host;
    private int port;
    /**
     * Each receiver field is null whenever that receiver is not registered, which lets the
     * register methods and disconnect() avoid registering or unregistering twice.
     */
    private BroadcastReceiver wifiConnectReceiver = null;
    private BroadcastReceiver wifiStateReceiver = null;
    private final Context context;
    /**
     * Replaced by each TCPReader once its socket opens; until then write() drops outgoing data.
     */
    private TCPWriter writer = null;
    private TCPReader reader;
    /**
     * Time of the last reconnect attempt made by the connect receiver; starting at 0 lets the
     * first attempt through at once.
     */
    private long lastRetryTime = 0;

    @Override
    public String getAddress() {
        return host;
    }

    private String ipToString(int n) {
        return (n & 0xff) + "." + ((n >>>= 8) & 0xff) + "." + ((n >>>= 8) & 0xff) + "." + ((n >>> 8) & 0xff);
    }

    private void reconnectWifi() {
        // The old socket thread is cancelled and the state set to 0 before switching networks, so
        // no reader stays bound to the network being left.
        if (reader != null)
            reader.cancel();
        setState(0);

        if (wifiManager.isWifiEnabled() == false) {
            wifiManager.setWifiEnabled(true);
        }

        WifiConfiguration wc = new WifiConfiguration();
        // WifiConfiguration expects the SSID and the pre-shared key in double quotes, and the
        // lookup below compares saved entries against the same quoted form.
        wc.SSID = String.format("\"%s\"", ssid);

        if (password != null) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.preSharedKey = String.format("\"%s\"", password);
        } else {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // Adding the entry does not select it, so the loop finds the saved entry by quoted SSID
        // and enables it by id, with true asking to connect to it; if no entry matches, only the
        // log line follows.
        wifiManager.addNetwork(wc);
        List<WifiConfiguration> conf = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : conf) {
            if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(config.networkId, true);
                wifiManager.reconnect();
                break;
            }
        }

        AppLogger.logDebug("WIFI ReConnect to : %s", ssid);
    }

    private void registerConnectReceiver() {
        if (wifiConnectReceiver != null)
            return;

        // WiFi 연결시 IP 주소 할당을 확인하기 위한 수신기 등록
        wifiConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null && info.isConnected()) {
                    String ssid = wifiManager.getConnectionInfo().getSSID();
                    // getSSID wraps the name in double quotes, so the first and last characters
                    // are dropped before comparing with the plain SSID from the id.
                    ssid = ssid.substring(1, ssid.length() - 1);
                    AppLogger.logDebug("WIFI CONNECTED : %s [G]%s [L]%s", ssid,
                            ipToString(wifiManager.getDhcpInfo().gateway),
                            ipToString(wifiManager.getDhcpInfo().ipAddress));
                    if (ssid.equals(WifiLink.this.ssid)) {
                        // A connected event can arrive before DHCP is done; a zero gateway or own
                        // address means no lease yet, so the receiver waits for a later event.
                        if (wifiManager.getDhcpInfo().gateway == 0 || wifiManager.getDhcpInfo().ipAddress == 0)
                            return;

                        // Cancelling the earlier reader keeps a single socket thread, and the
                        // device is reached at the gateway address with the port parsed from the
                        // id.
                        if (reader != null)
                            reader.cancel();
                        host = ipToString(wifiManager.getDhcpInfo().gateway);
                        reader = new TCPReader(host, port);
                        reader.setName(getPortName());
                        reader.start();
                    } else {
                        AppLogger.logDebug("Wrong or disconnected : %s", ssid);
                        // A connection to any other network triggers a switch back, at most once
                        // per 1000 ms, so a burst of events does not restart the join many times.
                        if (System.currentTimeMillis() - lastRetryTime > 1000) {
                            reconnectWifi();
                            lastRetryTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiConnectReceiver, intentFilter);
    }

    private void registerStateReceiver() {
        // WiFi 사용 가능여부를 확인하는 수신기 등록
        if (wifiStateReceiver != null)
            return;
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without the extra read as WIFI_STATE_UNKNOWN and are only logged.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                AppLogger.logDebug("WIFI STATE : %d", state);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    String curSsid = wifiManager.getConnectionInfo().getSSID();
                    if (curSsid != null && curSsid.isEmpty() == false) {
                        curSsid = curSsid.substring(1, curSsid.length() - 1);
                        AppLogger.logDebug("WIFI cur:%s - to:%s", curSsid, ssid);
                    } else {
                        AppLogger.logDebug("WIFI cur is null or empty !!!");
                    }

                    // Registered only here, once Wi-Fi is on, so network events are handled only
                    // after the radio is up.
                    registerConnectReceiver();

                    // An empty current SSID stays empty after the branch above, fails the
                    // comparison and so also leads to a reconnect.
                    if (curSsid == null || curSsid.equals(ssid) == false) {
                        // 목표 WiFi로 접속
                        reconnectWifi();
                    }

                    // The state receiver fires its work once and then removes itself; a later
                    // connect() registers it again.
                    if (wifiStateReceiver != null) {
                        WifiLink.this.context.unregisterReceiver(wifiStateReceiver);
                        wifiStateReceiver = null;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiStateReceiver, intentFilter);
    }

    public WifiLink(Context context, Handler handler) {
        super(context, handler);
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // "MAIN" holds no ';', so this constructor always ends in onConnectionFailed().
        connect("MAIN");
    }

    public WifiLink(Context context, Handler handler, String id) {
        super(context, handler);
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connect(id);
    }

    @Override
    synchronized public void connect(Object obj) {
        String id = (String) obj;

        // id = SSID[;비밀번호];IP[:PORT]
        int idx1 = id.indexOf(';');
        // Splitting at the first and last ';' lets a password contain ';', but the SSID cannot.
        int idx2 = id.lastIndexOf(';');
        if (idx1 < 0) {
            onConnectionFailed();
            return;
        }

        if (idx1 == idx2) {
            ssid = id.substring(0, idx2);
            password = null;
        } else {
            ssid = id.substring(0, idx1);
            password = id.substring(idx1 + 1, idx2);
        }
        String serverInfo = id.substring(idx2 + 1);
        int idx = serverInfo.indexOf(':');
        if (idx < 0) {
            // 포트가 따로 지정되지 않았을때 기본 포트 하드 코딩
            host = serverInfo;
            port = 7770;
        } else {
            host = serverInfo.substring(0, idx);
            // A port that is not a number makes Integer.valueOf throw NumberFormatException out of
            // connect().
            port = Integer.valueOf(serverInfo.substring(idx + 1));
        }
        AppLogger.logDebug("%s - Connect :%s pass:%s  %s:%d",
                getPortName(), ssid, password != null ? "****" : null, host, port);

        setState(2);
        // In debug mode no Wi-Fi steps run, and a reader is created only if none exists, so a
        // second connect() does not start another one.
        if (ConfigManager.debugEnabled) {
            // WIFI없이 TCP로 바로 연결
            if (reader == null) {
                reader = new TCPReader(host, port);
                reader.start();
            }
        } else {
            AppLogger.logDebug("WIFI enabled : %d", wifiManager.isWifiEnabled() ? 1 : 0);
            wifiManager.setWifiEnabled(true);
            // The rest of the sequence continues in the state receiver once Wi-Fi reports enabled.
            registerStateReceiver();
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int size) {
        // The queued copy is sent later on the writer thread, so it has to stay unchanged if the
        // caller reuses its buffer after this returns.
        byte[] newBuffer = new byte[size];
        System.arraycopy(buffer, offset, newBuffer, 0, size);
        if (writer != null)
            writer.enqueue(newBuffer);
    }

    @Override
    synchronized public void disconnect() {
        AppLogger.logDebug("%s - stop", getPortName());
        if (wifiConnectReceiver != null) {
            AppLogger.logDebug("%s - mWiFiConReceiver unregister !!!", getPortName());
            context.unregisterReceiver(wifiConnectReceiver);
            wifiConnectReceiver = null;
        }
        if (wifiStateReceiver != null) {
            AppLogger.logDebug("%s - mWiFiOnReceiver unregister !!!", getPortName());
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }

        // The flush pushes out whatever the stream still holds before cancel stops the writer and
        // interrupts the reader, whose run loop then closes the socket and reports
        // onConnectionLost().
        if (reader != null) {
            reader.flush();
            reader.cancel();
        }
        setState(0);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Socket 읽기/쓰기 쓰레드

    private class TCPWriter extends Thread {
        /**
         * Unbounded queue, so enqueue never blocks the caller of write().
         */
        private final BlockingQueue<byte[]> queue;

        @SuppressWarnings("Convert2Diamond")
        public TCPWriter() {
            queue = new LinkedBlockingQueue<byte[]>();
        }

        public void shutdown() {
            // The interrupt wakes take() with InterruptedException, which ends the run loop.
            interrupt();
        }

        void enqueue(byte[] data) {
            if (queue != null) {
                queue.offer(data);
            }
        }

        @Override
        public void run() {
            AppLogger.logDebug("%s - TCPWriter thread started !!!", getName());
            while (Thread.currentThread().isInterrupted() == false) {
                try {
                    byte[] data = null;
                    if (queue != null)
                        data = queue.take();
                    // Data taken while no reader exists is dropped.
                    if (data != null && reader != null) {
                        reader.write(data);
                    }
                } catch (InterruptedException ignored) {
                    break;
                }
            }
            AppLogger.logDebug("%s - WriterThread thread finished !!!", getName());
        }
    }

    /**
     * Only this thread opens, reads and closes the socket; the writer thread only writes through
     * write().
     */
    private class TCPReader extends Thread {
        private Socket socket = null;
        private InputStream input = null;
        private OutputStream output = null;
        private final String host;
        private final int port;
        /**
         * Never reset, so the limit in the read loop counts every read error over the thread's
         * whole life, even across reopened sockets.
         */
        private int failures;

        public TCPReader(String host, int port) {
            this.host = host;
            this.port = port;
            input = null;
            output = null;
            failures = 0;
        }

        /**
         * Any earlier streams and socket are closed first, so a reopen after a read error starts
         * from a new connection.
         */
        private boolean openSocket() {
            if (input != null) {
                try {
                    input.close();
                    input = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                    output = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Up to 5 attempts with a 3000 ms sleep after each failure, so a host that never
            // answers costs about 15 s before false is returned.
            for (int i = 0; i < 5; i++) {
                try {
                    socket = new Socket(host, port);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (socket != null)
                    break;
                AppLogger.logDebug("%s - Sleep & Retry !!!", getName());
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException cancelled) {
                    // keeps the cancel for the check below
                    Thread.currentThread().interrupt();
                }
                // A cancel during the wait returns false at once instead of trying again.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
            }
            if (socket == null)
                return false;

            try {
                output = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                input = socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If the thread was cancelled while connecting, the new socket is closed and false is
            // returned, so a cancelled reader never reports state 3.
            if (Thread.currentThread().isInterrupted()) {
                try {
                    socket.close();
                    socket = null;
                    input = null;
                    output = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                return true;
            }
        }

        public void flush() {
            if (output == null)
                return;

            try {
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed flush reports the link lost directly; the socket itself is left to the
                // reader thread.
                onConnectionLost();
            }
        }

        /**
         * Called on the writer thread; if output is null, before a socket opens or after it
         * closes, the data is dropped.
         */
        public void write(byte[] data) {
            if (output == null)
                return;
            try {
                output.write(data);
            } catch (IOException e) {
                AppLogger.logError("%s - Exception during write : %s", getName(), e.toString());
                // The socket belongs to the reader thread: closing it makes the reader count the
                // failure and reopen it, or report the link lost after more than 5 errors.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        public void cancel() {
            // The writer is stopped first, so it does not keep writing into a socket that is about
            // to close.
            if (writer != null) {
                // 닫기전 writer thread를 중지시킴
                writer.shutdown();
            }
            interrupt();
        }

        @Override
        public void run() {
            // With debug mode on, the thread only sets state 3 and ends without opening a socket
            // or starting a writer.
            if (ConfigManager.debugEnabled) {
                setState(3);
                return;
            }

            AppLogger.logDebug("%s - TCPReader thread started !!!", getName());
            if (openSocket() == false) {
                // 접속 실패
                onConnectionFailed();
                return;
            }

            // A writer left by an earlier reader is stopped, so only the new one takes from its
            // own fresh queue.
            if (writer != null) {
                // 소켓 다시 연결시 writer thread는 재연결이 필요하기때문에,기존 thread 중지
                writer.shutdown();
            }

            // 접속 되었으므로, 데이터를 기다리는 thread를 새로 만듬
            writer = new TCPWriter();
            writer.setName(getPortName());
            try {
                writer.start();
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
                AppLogger.logError("%s - START ERROR", getName());
            }

            // WifiLink.this.host is the gateway address at this point when the reader was started
            // by the connect receiver.
            setDeviceName(String.format("%s - %s:%d[TCP]", ssid, WifiLink.this.host, WifiLink.this.port));
            setState(3);

            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // Polling available() instead of blocking in read() lets the loop see an
                        // interrupt from cancel() within about 20 ms.
                        int available = input.available();

                        if (available > 0) {
                            //process data
                            ByteBuffer buffer = ByteBuffer.allocate(available);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            // The read can return fewer bytes than available, so readBytes goes
                            // along as arg1 to mark the valid part of the array.
                            int readBytes = input.read(buffer.array(), 0, available);
                            if (readBytes > 0) {
                                // Send the obtained bytes to the handler
                                getHandler().obtainMessage(2, readBytes, 0, buffer.array())
                                        .sendToTarget();
                            }
                        } else {
                            try {
                                // An interrupt during the idle sleep ends the loop, and the
                                // finally block closes the socket.
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    } catch (IOException e) {
                        // reading goes on in a reopened socket, until more than 5 errors
                        e.printStackTrace();
                        // Example: the sixth read error makes failures 6, which exceeds 5 and ends
                        // the loop without another reopen.
                        failures += 1;
                        if (failures > 5 || openSocket() == false)
                            break;
                    }
                }
            } finally {
                // Any exit closes an open socket and reports onConnectionLost().
                if (socket != null) {
                    try {
                        socket.close();
                        socket = null;
                        // Clearing the fields makes a later flush() or write() from another thread
                        // see null output and return.
                        input.close();
                        input = null;
                        output.close();
                        output = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                onConnectionLost();
                AppLogger.logDebug("%s - TCPReader thread finished !!!", getName());
            }
        }
    }
}
