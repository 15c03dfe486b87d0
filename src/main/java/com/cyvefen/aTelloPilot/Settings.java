package com.cyvefen.aTelloPilot;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Written and read whole by ConfigManager. A deserialized instance can carry null arrays or a null
 * pid, which ensureArrays replaces.
 */
public class Settings implements Serializable {
    /**
     * This is a non-static inner class, so serializing a PidSettings also serializes its enclosing
     * Settings.
     */
    public class PidSettings implements Serializable {
        public boolean enabled;
        public int p;
        public int i;
        public int d;
        public int limit;
        public boolean invert;
        public boolean reversed;

        public PidSettings() {
            reset();
        }

        public void reset() {
            enabled = true;
            p = 10;
            i = 9;
            d = 0;
            limit = 10;
            invert = false;
            reversed = false;
        }
    }

    public String ssid;
    public String macAddress;
    public int rate;
    public int channel;
    public boolean invertFlag;
    public int rollTrim;
    public int pitchTrim;
    public int yawTrim;
    public int throttleTrim;
    public int mapIndex;
    public int speed;
    /**
     * channelValues has 24 entries. limits, offsets and scales have 4 each, indexed 0 to 3.
     */
    public int[] channelValues = new int[24];
    public String auxNames;
    public int auxIndex;
    public String userNames;
    public int userIndex;
    public int[] limits = new int[4], offsets = new int[4], scales = new int[4];
    public int calibrationState;
    public String password;
    public String networkName;
    public PidSettings pid = new PidSettings();
    public boolean flagQ, flagR, flagT, flagU, flagV, flagW, flagX;
    /**
     * Other names used for these values elsewhere: macAddress = chosen device ("ssid[;password]" or
     * "name\n address"), password = device key (host[:port]), ssid = pad device, networkName =
     * version the notice was last shown for, channel = receiver type, mapIndex = stick
     * sensitivity, channelValues = button map, limits/scales/offsets = per-axis rate/expo/dead
     * band. pid: p battery warning level, i EV index, d video bitrate index, limit altitude limit,
     * enabled flight log, invert high photo quality, reversed video by default. Flags: Q record
     * video, R record audio, T speech, U save POI, V video processing, W auto connect (device
     * name ignored), X valid.
     */
    public String missionFile;
    public int radioStickMode;
    public int homingAltitude;
    public int port;

    /**
     * networkName is not touched here, so it keeps its value across a reset.
     */
    public void reset() {
        macAddress = null;
        rate = 4;
        channel = 0;
        invertFlag = false;
        rollTrim = 0;
        pitchTrim = -1;
        yawTrim = -1;
        throttleTrim = -1;
        mapIndex = 5;
        speed = 0;
        auxNames = "AUX1;AUX2;AUX3;AUX4";
        auxIndex = 0;
        userNames = "USER1;USER2;USER3;USER4";
        userIndex = 0;
        password = null;
        flagQ = false;
        flagR = false;
        ssid = null;
        flagT = true;
        flagU = false;
        flagV = false;
        flagW = false;
        flagX = false;

        Arrays.fill(channelValues, 0);
        for(int i = 0; i < 4; i++) {
            limits[i] = 100;
            offsets[i] = 0;
            scales[i] = 0;
        }
        calibrationState = 0;
        radioStickMode = 0;
        homingAltitude = 0;
        pid.reset();
    }

    public Settings() {
        reset();
    }

    /**
     * Only null fields are replaced; arrays of an unexpected length are kept. If any one of
     * limits, offsets or scales is null, all three are rebuilt, so values in the others are lost.
     */
    public void ensureArrays() {
        if (this.channelValues == null) {
            this.channelValues = new int[24];
            Arrays.fill(this.channelValues, 0);
        }
        if (this.limits == null || this.offsets == null || this.scales == null) {
            this.limits = new int[4];
            this.offsets = new int[4];
            this.scales = new int[4];

            for(int i = 0; i < 4; i++) {
                this.limits[i] = 100;
                this.offsets[i] = 0;
                this.scales[i] = 0;
            }
        }
        if (this.pid == null) {
            this.pid = new PidSettings();
        }
    }
}
