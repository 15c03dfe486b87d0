package com.cyvefen.wifi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyvefen.aTelloPilot.R;

public abstract class BleSerialPort {
    private final Context context;
    private Handler handler;

    private String deviceName;
    private String connectedName;
    private String portName;
    private int state;

    public BleSerialPort(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.state = 0;
    }

    public static String toHexString(byte[] buffer, int size) {
        if (buffer == null)
            return null;

        final StringBuilder builder = new StringBuilder(buffer.length * 3);
        int count = 0;
        for(byte b: buffer) {
            count++;
            if (count > size)
                break;

            builder.append(String.format("%02x ", b & 0xff));
        }
        return builder.toString();
    }

    public static String toHexString(byte[] buffer, int offset, int size) {
        if (buffer == null)
            return null;

        final StringBuilder builder = new StringBuilder(size * 3);
        for (int  i= 0; i < size; i++) {
            if (offset + i >= buffer.length)
                break;

            builder.append(String.format("%02x ", buffer[offset + i] & 0xff));
        }
        return builder.toString();
    }

    public abstract String getAddress();

    public String getStatusMessage(Message msg, String connectedDeviceName) {
        String message = null;
        String deviceName = (connectedDeviceName != null ? connectedDeviceName : connectedName);

        switch (msg.what) {
            case 4: {
                message = this.context.getString(R.string.connected_to) + "\n" + deviceName;
                break;
            }
            case 5: {
                switch(msg.arg1) {
                    case 1:
                        message = this.context.getString(R.string.connection_lost) + "\n" + deviceName;
                        break;
                    case 2:
                        message = this.context.getString(R.string.unable_connect) + "\n" + deviceName;
                        break;
                }
                break;
            }
        }

        return message;
    }

    /**
     * Set the current state of the BT connection
     * @param state  An integer defining the current connection state
     */
    protected synchronized void setState(int state) {
        com.cyvefen.utils.AppLogger.logInfo("setState() " + this.state + " -> " + state);
        this.state = state;

        // Give the new state to the Handler so the UI Activity can update. The handler is still null
        // when WifiLink's constructor fails its "MAIN" connect, before DroneLink sets its own.
        if (handler != null)
            handler.obtainMessage(1, state, -1).sendToTarget();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    public abstract void connect(Object target);
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public void setPortName(String portName) { this.portName = portName; }
    public String getPortName() { return portName; }

    public abstract void write(byte[] out, int offset, int size);
    public abstract void disconnect();

    public void notifyConnected(String deviceName) {
        this.connectedName = deviceName;
        getHandler().obtainMessage(4, -1, -1, deviceName).sendToTarget();
    }

    public String getDeviceName() { return deviceName; }
    public Context getContext() { return context; }
    public Handler getHandler() { return handler; }
    public synchronized int getState() { return state; }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    protected void onConnectionLost() {
        setState(1);

        // Send a failure message back to the Activity
        handler.obtainMessage(5, 1, -1).sendToTarget();
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    protected void onConnectionFailed() {
        setState(1);

        // Send a failure message back to the Activity
        if (handler != null)
            handler.obtainMessage(5, 2, -1).sendToTarget();
    }
}
