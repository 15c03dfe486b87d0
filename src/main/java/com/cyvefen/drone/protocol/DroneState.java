package com.cyvefen.drone.protocol;

import android.content.Context;

import com.cyvefen.drone.Command;
import com.cyvefen.drone.DroneLink;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.Vector3;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.m.data.Quaternion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Latest state reported by the drone: flight status (0x56), log records (0x1051) and the
 * values that the link stores from other answers.
 */
public class DroneState {
    /** Log record id of the visual odometry (position and velocity). */
    private static final int LOG_MVO = 29;
    /** Log record id of the IMU attitude. */
    private static final int LOG_IMU_ATTI = 2048;

    private static final int WARN_WIND = 0x01;
    private static final int WARN_BATTERY_LOW = 0x02;
    private static final int WARN_BATTERY_LOWER = 0x04;
    private static final int WARN_TEMPERATURE = 0x08;

    /** WiFi signal strength (0-100). */
    public int rssi;
    /** Light strength byte (0x35). */
    public int flagByte;
    /** Altitude limit in metres. */
    public int altitudeLimit;
    /** Low battery threshold in percent. */
    public int batteryThreshold;
    /** Attitude limit angle in degrees. */
    public float attitudeAngle;

    /** 0 normal, 1 low, 2 critically low. */
    public int batteryStatus;
    /** Pitch in tenths of a degree, from the IMU log record. */
    public int pitch;
    /** Height in decimetres. */
    public int height;
    /** Battery charge in percent. */
    public int batteryPercent;

    private int warnings = 0;
    private final Vector32 position = new Vector32();
    private final Vector32 velocity = new Vector32();
    private final Vector3 attitude = new Vector3();

    /**
     * Reads the flight status payload.
     * @return text of the warnings that have just come up, or null
     */
    public String parse(Context ctx, ByteBuffer payload) {
        if (payload == null || payload.remaining() < 24)
            return null;
        ByteBuffer data = payload.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int base = data.position();

        height = data.getShort(base);
        batteryPercent = data.get(base + 12) & 0xff;
        int states = data.get(base + 10);
        int power = data.get(base + 17);
        boolean batteryLow = (power & 0x20) != 0;
        boolean batteryLower = (power & 0x40) != 0;
        batteryStatus = batteryLower ? 2 : batteryLow ? 1 : 0;

        int current = 0;
        if ((states & 0x80) != 0) current |= WARN_WIND;
        if (batteryLow) current |= WARN_BATTERY_LOW;
        if (batteryLower) current |= WARN_BATTERY_LOWER;
        if ((data.get(base + 23) & 0x01) != 0) current |= WARN_TEMPERATURE;

        int raised = current & ~warnings;
        warnings = current;
        if (raised == 0)
            return null;

        StringBuilder text = new StringBuilder();
        if ((raised & WARN_BATTERY_LOWER) != 0) text.append("Battery critically low\n");
        else if ((raised & WARN_BATTERY_LOW) != 0) text.append("Battery low\n");
        if ((raised & WARN_WIND) != 0) text.append("Strong wind\n");
        if ((raised & WARN_TEMPERATURE) != 0) text.append("Temperature high\n");
        return text.length() > 0 ? text.substring(0, text.length() - 1) : null;
    }

    /**
     * Reads the log records of a log data payload and posts the telemetry as a SensorCommand.
     * Each record: 0x55, length (LE16, whole record), checksum, id (LE16), xor key, 3 bytes tick,
     * data xor-ed with the key, 2 bytes CRC.
     */
    public void parseLog(DroneLink link, ByteBuffer payload) {
        byte[] data = payload.array();
        int pos = payload.arrayOffset() + payload.position() + 2;
        int end = payload.arrayOffset() + payload.limit();
        boolean updated = false;

        while (pos + 12 <= end && data[pos] == 0x55) {
            int length = (data[pos + 1] & 0xff) | ((data[pos + 2] & 0xff) << 8);
            int id = (data[pos + 4] & 0xff) | ((data[pos + 5] & 0xff) << 8);
            byte key = data[pos + 6];
            if (length < 12 || pos + length > end)
                break;

            ByteBuffer record = ByteBuffer.allocate(length - 12).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < length - 12; i++)
                record.put(i, (byte) (data[pos + 10 + i] ^ key));

            if (id == LOG_MVO && record.capacity() >= 20) {
                // velocity in cm/s, position in metres; x north, y east, z down. The Body takes x
                // east, y north (heading 0 = +y, turning towards +x) and z up.
                velocity.set(record.getShort(4) / 100f, record.getShort(2) / 100f, -record.getShort(6) / 100f);
                position.set(record.getFloat(12), record.getFloat(8), -record.getFloat(16));
                updated = true;
            } else if (id == LOG_IMU_ATTI && record.capacity() >= 64) {
                Quaternion q = new Quaternion(record.getFloat(48), record.getFloat(52),
                        record.getFloat(56), record.getFloat(60));
                double[] angles = q.toEulerAngles();
                attitude.set((float) Math.toDegrees(angles[1]), (float) Math.toDegrees(angles[0]),
                        Vector3.wrapDegrees180((float) Math.toDegrees(angles[2])));
                pitch = Math.round(attitude.y * 10);
                updated = true;
            }
            pos += length;
        }

        if (updated) {
            Command.SensorCommand command = new Command.SensorCommand();
            command.setSensor(new Body(position, velocity, new Vector32(), new Vector32(), attitude, 0f));
            link.sendCommand(command);
        }
    }
}
