/*
 * Owns the Settings object the app works with and reads and writes it with Java serialization, by
 * default as default.cfg in the app's files directory. It also turns the channel value into a
 * DroneLink, a validity check and a resource array. load swaps in a new Settings only after a
 * successful read, so a missing or unreadable file leaves the current values in place.
 * createController and getConfigArrayRes read channel at call time, so their result follows
 * whatever config was last loaded or set.
 */
package com.cyvefen.aTelloPilot;

import android.content.Context;
import android.os.Handler;

import com.cyvefen.drone.DroneController;
import com.cyvefen.drone.DroneLink;
import com.cyvefen.drone.TelloController;
import com.cyvefen.drone.TelloController2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigManager {
    private Context activityContext;
    public static boolean debugEnabled;

    public Settings config = new Settings();

    public ConfigManager(Context activityContext) {
        this.activityContext = activityContext;
    }

    /**
     * Positions past the table fall back to mode 0, e.g. modeAt(2) gives 2 but modeAt(5) gives 0.
     */
    public int modeAt(int position) {
        if (position < MODES.length) return MODES[position];
        return 0;
    }

    /**
     * Channels 0, 1 and 2 pick the three controller classes; any other channel leaves the result
     * null, which matches isValidMode returning false.
     */
    public DroneLink createController(WiFiConApp context, Handler handler) {
        DroneLink controller = null;
        switch (config.channel) {
            case 0:
                controller = new DroneController(context, handler);
                break;
            case 1:
                controller = new TelloController(context, handler);
                break;
            case 2:
                controller = new TelloController2(context, handler);
                break;
        }
        return controller;
    }
    /**
     * Any failure is printed and swallowed, so the caller gets no signal and a partly written file
     * may remain; the stream is closed only if it was opened.
     */
    public void save(File toFile) {
        ObjectOutputStream outputStream = null;
        try {
            outputStream = new ObjectOutputStream(new FileOutputStream(toFile));
            outputStream.writeObject(config);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setAuxNames(String auxNames) {
        this.config.auxNames = auxNames;
    }

    public boolean isAvailable() { return true; }

    /**
     * Each mode equals its own index, so modeAt and indexOfMode map 0, 1 and 2 onto themselves.
     */
    private static final int[] MODES = new int[]{0, 1, 2};

    /**
     * An unknown mode also returns 0, e.g. indexOfMode(7) gives the same index as mode 0.
     */
    public int indexOfMode(int mode) {
        for (int i = 0; i < MODES.length; ++i) {
            if (MODES[i] == mode) return i;
        }
        return 0;
    }

    public void load(final File fromFile) {
        Settings saved = new Settings();
        // saved holds defaults that are used only on the Error path below; savedConfig stays null
        // if opening or reading fails.
        ObjectInputStream inputStream = null; Settings savedConfig = null;
        try {
            inputStream = new ObjectInputStream(new FileInputStream(fromFile));
            savedConfig = (Settings) inputStream.readObject();
        } catch (Exception e) {
            // Exceptions such as a missing file or a class mismatch are only printed, and the
            // current config is kept.
            e.printStackTrace();
        } catch (Error e) {
            // fall back to defaults before the error propagates
            saved.ensureArrays();
            this.config = saved;
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (savedConfig != null) {
            // The arrays and pid may be null in the deserialized object, so they are rebuilt
            // before it becomes config and other code indexes them.
            savedConfig.ensureArrays();
            this.config = savedConfig;
        }
    }

    public void setUserNames(String userNames) {
        this.config.userNames = userNames;
    }

    /**
     * True for exactly the channels createController can build.
     */
    public boolean isValidMode() {
        switch (config.channel) {
            case 0:
            case 1:
            case 2:
                return true;
        }
        return false;
    }

    public void resetConfig() {
        config.reset();
    }

    public void loadDefault() {
        final String defaultConfigPath = activityContext.getFilesDir() + "/default.cfg";
        final File defaultFile = new File(defaultConfigPath);
        // With no saved file the current config is kept unchanged.
        if (defaultFile.exists()) {
            load(defaultFile);
        }
    }

    public void saveDefault() {
        final String defaultConfigPath = activityContext.getFilesDir() + "/default.cfg";
        File toFile = new File(defaultConfigPath);
        save(toFile);
    }

    public String getMacAddress() {
        if (config.macAddress != null) {
            // Keeps the last 17 characters, the length of a colon-separated MAC, so "name\n
            // 11:22:33:44:55:66" yields "11:22:33:44:55:66".
            return config.macAddress.substring(config.macAddress.length() - 17);
        }
        return null;
    }

    public String getSsid() {
        if (config.ssid != null && config.ssid.length() > 25) {
            // Strips a fixed 25-character tail, so a 30-character value yields its first 5
            // characters; values of 25 characters or fewer give null.
            return config.ssid.substring(0, config.ssid.length() - 25);
        }
        return null;
    }

    public int getConfigArrayRes() {
        int confArrayID = 0;
        // Channel 0 and any unknown channel use the default array; only 1 and 2 have their own.
        switch (config.channel) {
            default:
                confArrayID = R.array.config_default_conf;
                break;
            case 1:
                confArrayID = R.array.config_e55_conf;
                break;
            case 2:
                confArrayID = R.array.config_tello_conf;
                break;
        }
        return confArrayID;
    }
}
