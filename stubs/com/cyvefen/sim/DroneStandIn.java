// Stand-in for the drone itself (a device, not rebuilt): answers the app's UDP link (channel 2) on 127.0.0.1 only.
package com.cyvefen.sim;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

/**
 * Start: {@code java -cp target/classes com.cyvefen.sim.DroneStandIn [port]} (default 7770), then point the app at
 * {@code 127.0.0.1:<port>}. Its own reading of the wire format: a packet is 0xCC, size &lt;&lt; 3 (LE16), CRC8 of
 * bytes 0-2, type, command id (LE16), sequence (LE16), payload, CRC16 of all before (LE16). The connect request
 * "conn_req:" + video port (LE16) is answered with "conn_ack:" + the same port. Every 100 ms it moves its body
 * from the last sticks (x north, y east, heading from north towards east) and sends link quality (0x1a), flight
 * status (0x56), a log packet (0x1051) and one video frame to the video port in slices of [frame no][slice no |
 * 0x80 on the last][at most 1458 bytes].
 */
public class DroneStandIn {
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    /** Time constant (s) in which the body takes up the speed that the sticks ask for. */
    private static final double LAG = 0.5;
    /** Turn rate (°/s) of a full yaw stick. */
    private static final double YAW_RATE = 360;
    /** The H.264 frame sent again and again: SPS, PPS and an IDR slice, each after a 4-byte start code. */
    public static final byte[] FRAME = frame();

    private final DatagramSocket socket;
    private volatile int appPort = -1, videoPort = -1;
    private int frameNo;
    private short fileId, altitudeLimit = 30, bitrate;

    /** Sticks from the last 0x50 packet, -1..1, channels named as DroneLink.setTargets names them. */
    public volatile double yawStick, rollStick, pitchStick, throttleStick;
    /** The body: position in metres (z up), speeds in m/s, heading and tilt in degrees. */
    public volatile double x, y, z, vx, vy, vz, heading, pitch, roll;
    public volatile int battery = 87;
    /** The battery threshold (%) set by 0x1055, under which the status says battery low. */
    public volatile short threshold = 10;
    /** The last EV step set by 0x34 (-9..9). */
    public volatile int ev;
    /** The last JPEG sent. */
    public volatile byte[] photo;

    /** Binds 127.0.0.1:port (0 = any free port) and starts answering until close(). */
    public DroneStandIn(int port) throws IOException {
        socket = new DatagramSocket(port, LOCAL);
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[2048];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                while (true) {
                    socket.receive(p);
                    receive(Arrays.copyOf(buf, p.getLength()), p.getPort());
                }
            } catch (IOException closed) {
            }
        });
        Thread ticker = new Thread(() -> {
            try {
                while (!socket.isClosed()) {
                    Thread.sleep(100);
                    if (appPort > 0) tick(0.1);
                }
            } catch (InterruptedException ignored) {
            }
        });
        reader.setDaemon(true);
        ticker.setDaemon(true);
        reader.start();
        ticker.start();
    }

    public static void main(String[] args) throws Exception {
        DroneStandIn drone = new DroneStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 7770);
        System.out.println("drone stand-in on 127.0.0.1:" + drone.getPort());
        Thread.currentThread().join();
    }

    public int getPort() { return socket.getLocalPort(); }

    public void close() { socket.close(); }

    private synchronized void receive(byte[] d, int port) {
        if (d.length == 11 && new String(d, 0, 9).equals("conn_req:")) {
            appPort = port;
            videoPort = (d[9] & 0xff) | (d[10] & 0xff) << 8;
            byte[] ack = Arrays.copyOf("conn_ack:".getBytes(), 11);
            ack[9] = d[9];
            ack[10] = d[10];
            send(ack, appPort);
            return;
        }
        int size = d.length > 2 ? ((d[1] & 0xff) | (d[2] & 0xff) << 8) >> 3 : 0;
        if (size < 11 || size > d.length || (d[0] & 0xff) != 0xcc
                || crc(d, size - 2, 0x3692, 0x8408) != ((d[size - 2] & 0xff) | (d[size - 1] & 0xff) << 8))
            return;
        int id = (d[5] & 0xff) | (d[6] & 0xff) << 8;
        ByteBuffer in = ByteBuffer.wrap(d, 9, size - 11).slice().order(ByteOrder.LITTLE_ENDIAN);
        switch (id) {
            case 0x50: {
                long v = 0;
                for (int i = 5; i >= 0; i--) v = v << 8 | (in.get(i) & 0xff);
                yawStick = axis(v);
                rollStick = axis(v >> 11);
                throttleStick = axis(v >> 22);
                pitchStick = axis(v >> 33);
                break;
            }
            case 0x54: z = Math.max(z, 1); reply(id, 0); break;
            case 0x55: case 0x5e: z = 0; reply(id, 0); break;
            case 0x30: {
                reply(id, 0);
                photo = jpeg(++fileId);
                send(0x62, put(7).put((byte) 1).putInt(photo.length).putShort(fileId));
                break;
            }
            case 0x62: piece(0); break;
            case 0x63: if (in.get(0) == 0) piece(in.getInt(3) + 1); break;
            case 0x20: bitrate = in.get(0); reply(id, 0); break;
            case 0x58: altitudeLimit = in.getShort(0); reply(id, 0); break;
            case 0x34: ev = in.get(0); reply(id, 0); break;
            case 0x1055: if (in.limit() >= 2) threshold = in.getShort(0); reply(id, 0); break;
            case 0x31: case 0x32: case 0x37: case 0x1053: reply(id, 0); break;
            case 0x28: send(id, put(2).putShort(bitrate)); break;
            case 0x1056: send(id, put(3).put((byte) 0).putShort(altitudeLimit)); break;
            case 0x1057: send(id, put(3).put((byte) 0).putShort(threshold)); break;
            case 0x1059: send(id, put(5).put((byte) 0).putFloat(25f)); break;
            case 0x15: case 0x45: send(id, put(4).put((byte) 0).put((id == 0x15 ? "EU!" : "1.0").getBytes())); break;
        }
    }

    /** Moves the body for dt seconds and sends what the drone sends on its own. */
    private synchronized void tick(double dt) {
        heading = (heading + yawStick * YAW_RATE * dt) % 360;
        pitch = pitchStick * 20;
        roll = rollStick * 20;
        double h = Math.toRadians(heading), lag = 1 - Math.exp(-dt / LAG);
        // the tilt leads to the speed of the sticks (1 m/s each) in LAG seconds
        vx += (pitchStick * Math.cos(h) - rollStick * Math.sin(h) - vx) * lag;
        vy += (pitchStick * Math.sin(h) + rollStick * Math.cos(h) - vy) * lag;
        vz = throttleStick;
        x += vx * dt;
        y += vy * dt;
        z = Math.max(0, z + vz * dt);

        send(0x1a, put(1).put((byte) 90));
        ByteBuffer status = put(24);
        status.putShort(0, (short) Math.round(z * 10)).putShort(2, (short) Math.round(vx * 10))
                .putShort(4, (short) Math.round(vy * 10)).putShort(6, (short) Math.round(vz * 10))
                .put(12, (byte) battery).put(17, (byte) (battery <= threshold ? 0x20 : 0)); // 0x20: battery low
        send(0x56, status);

        ByteBuffer log = put(2 + 12 + 20 + 12 + 64).put((byte) 0).put((byte) 0);
        ByteBuffer mvo = put(20).putShort(2, (short) Math.round(vx * 100)).putShort(4, (short) Math.round(vy * 100))
                .putShort(6, (short) Math.round(-vz * 100)).putFloat(8, (float) x).putFloat(12, (float) y)
                .putFloat(16, (float) -z);
        record(log, 29, mvo);
        double cy = Math.cos(h / 2), sy = Math.sin(h / 2), cp = Math.cos(Math.toRadians(pitch) / 2),
                sp = Math.sin(Math.toRadians(pitch) / 2), cr = Math.cos(Math.toRadians(roll) / 2),
                sr = Math.sin(Math.toRadians(roll) / 2);
        ByteBuffer imu = put(64).putFloat(48, (float) (cr * cp * cy + sr * sp * sy))
                .putFloat(52, (float) (sr * cp * cy - cr * sp * sy)).putFloat(56, (float) (cr * sp * cy + sr * cp * sy))
                .putFloat(60, (float) (cr * cp * sy - sr * sp * cy));
        record(log, 2048, imu);
        send(0x1051, log);

        for (int k = 0, off = 0; off < FRAME.length; k++, off += 1458) {
            int len = Math.min(1458, FRAME.length - off);
            byte[] slice = new byte[len + 2];
            slice[0] = (byte) frameNo;
            slice[1] = (byte) (k | (off + len == FRAME.length ? 0x80 : 0));
            System.arraycopy(FRAME, off, slice, 2, len);
            send(slice, videoPort);
        }
        frameNo++;
    }

    /** Sends the 1024-byte blocks of one piece (8 blocks) of the photo. */
    private void piece(int n) {
        for (int s = n * 8; s < n * 8 + 8 && s * 1024 < photo.length; s++) {
            int len = Math.min(1024, photo.length - s * 1024);
            send(0x63, put(12 + len).putShort(fileId).putInt(n).putInt(s).putShort((short) len)
                    .put(photo, s * 1024, len));
        }
    }

    /** A log record: 0x55, length, CRC8, id, xor key, 3 bytes tick, data xor key, CRC16. */
    private static void record(ByteBuffer out, int id, ByteBuffer data) {
        byte[] r = new byte[data.capacity() + 12];
        byte key = 0x5a;
        ByteBuffer b = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x55).putShort((short) r.length);
        b.put((byte) crc(r, 3, 0x77, 0x8c)).putShort((short) id).put(key);
        for (int i = 0; i < data.capacity(); i++) r[10 + i] = (byte) (data.get(i) ^ key);
        b.putShort(r.length - 2, (short) crc(r, r.length - 2, 0x3692, 0x8408));
        out.put(r);
    }

    private void reply(int id, int value) { send(id, put(1).put((byte) value)); }

    private void send(int id, ByteBuffer payload) {
        int size = payload.capacity() + 11;
        byte[] d = new byte[size];
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xcc).putShort((short) (size << 3));
        b.put((byte) crc(d, 3, 0x77, 0x8c)).put((byte) 0x88).putShort((short) id).putShort((short) 0);
        b.put(payload.array());
        b.putShort((short) crc(d, size - 2, 0x3692, 0x8408));
        send(d, appPort);
    }

    private void send(byte[] d, int port) {
        try {
            socket.send(new DatagramPacket(d, d.length, LOCAL, port));
        } catch (IOException ignored) {
        }
    }

    private static ByteBuffer put(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    private static double axis(long raw) { return ((raw & 0x7ff) - 1034) / 650.0; }

    /** Reflected CRC of the first n bytes (CRC8: seed 0x77, poly 0x8c; CRC16: seed 0x3692, poly 0x8408). */
    private static int crc(byte[] d, int n, int seed, int poly) {
        int c = seed;
        for (int i = 0; i < n; i++) {
            c ^= d[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) c = (c & 1) != 0 ? (c >>> 1) ^ poly : c >>> 1;
        }
        return c;
    }

    private static byte[] jpeg(int seed) {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(seed);
        for (int i = 0; i < 160 * 120; i++) img.setRGB(i % 160, i / 160, r.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] frame() {
        byte[] f = new byte[2 * 8 + 4 + 2000];
        byte[] head = {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1};
        System.arraycopy(head, 0, f, 0, head.length);
        f[head.length] = 0x65;
        for (int i = head.length + 1; i < f.length; i++) f[i] = (byte) (1 + i % 250);
        return f;
    }
}
