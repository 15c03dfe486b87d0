/*
 * Runs the start screen: its buttons open the other screens, and its lifecycle methods handle
 * runtime permissions and location. onStart may open the history screen after a version change,
 * then requests any missing entry of requiredPermissions, tracking each grant as one bit of
 * grantedPermissionsMask. onRequestPermissionsResult adds the answers and points the user to the
 * app settings while any permission is still denied. onResume enables the controller button and
 * copies the example mission file only when every bit is set, and offers the location settings
 * when no location provider is on.
 */
package com.cyvefen.aTelloPilot;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.cyvefen.PhotoViewer.ActivityGridView;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.BitUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivityMain extends AppCompatActivity {

    private WiFiConApp    app;
    private final String[] requiredPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                                                Manifest.permission.RECORD_AUDIO};
    // one bit per entry of requiredPermissions
    private final int      allPermissionsMask = (1 << requiredPermissions.length) - 1;
    /**
     * Bits of permissions known to be granted; with four permissions the full mask is 15. Bits are
     * only ever set in this activity, never cleared.
     */
    private int            grantedPermissionsMask = 0;

    /**
     * Copies the raw resource only if nothing exists at fileName yet, so an existing file is never
     * overwritten; an IOException is printed and otherwise ignored.
     */
    private void copyRawResource(int id, String fileName) {
        File        file       = new File(fileName);

        if (file.exists())
            return;
        InputStream inputStream = getResources().openRawResource(id);

        try {
            byte[] buffer = new byte[inputStream.available()];
            FileOutputStream fileOutputStream = new FileOutputStream(fileName, false);
            inputStream.read(buffer);
            fileOutputStream.write(buffer);
            fileOutputStream.close();
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * OK runs the given listener; Cancel only closes the dialog.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
               .setPositiveButton("OK",     listener)
               .setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Returns true when either the GPS or the network provider is on; an exception from either
     * check is logged and that provider counts as off.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            AppLogger.logError(ex.toString());
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            AppLogger.logError(ex.toString());
        }

        return (gps_enabled || network_enabled);
    }

    /**
     * Builds a mask of missing permissions in perms and adds granted ones to
     * grantedPermissionsMask. Example: with storage and audio missing, perms is 0b1001 = 9, cnt is
     * 2, and list becomes WRITE_EXTERNAL_STORAGE, RECORD_AUDIO.
     */
    private void requestMissingPermissions() {
        int cnt = 0;
        int perms = 0;

        for (int i = 0; i < requiredPermissions.length; i++) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                perms |= BitUtils.shiftLeft(1, i);
                cnt++;
            } else {
                grantedPermissionsMask |= BitUtils.shiftLeft(1, i);
            }
        }

        if (cnt != 0) {
            String[]  list    = new String[cnt];
            for (int i=0,cnt2=0; i < requiredPermissions.length; i++) {
                if (BitUtils.testBit(perms, i)) {
                    list[cnt2++] = requiredPermissions[i];
                }
            }
            // The missing-permission mask doubles as the request code; onRequestPermissionsResult
            // does not read it.
            ActivityCompat.requestPermissions(this, list, perms);
        }
    }

    /**
     * Opens this app's system details screen, where denied permissions can be granted; the flags
     * keep that screen out of the back stack and the recents list.
     */
    private void openAppSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void onClickController(View v) {
        Intent intent = new Intent(ActivityMain.this, ActivityMultiWiiController.class);
        startActivity(intent);
    }

    public void onClickIcon(View v) {

    }

    public void onClickManual(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wiki.example/manual"));
        startActivity(intent);
    }

    public void onClickNotice(View v) {
        Intent intent = new Intent(ActivityMain.this, ActivityHistory.class);
        startActivity(intent);
    }

    public void onClickPhotos(View v) {
        Intent intent = new Intent(this, ActivityGridView.class);
        startActivity(intent);
    }

    public void onClickQuit(View v) {
        finish();
    }

    public void onClickRouteEditor(View v) {
        Intent intent = new Intent(ActivityMain.this, ActivityRouteEditor.class);
        startActivity(intent);
    }

    public void onClickSetting(View v) {
        Intent intent = new Intent(ActivityMain.this, ActivityWiFiConConfig.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (WiFiConApp)getApplication();
        setContentView(R.layout.main_screen_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.icon_48);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        AppLogger.logError("onPause");
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        // Matches each answered permission to its index in requiredPermissions by name and sets
        // that bit only when it was granted; a denied one leaves its bit clear.
        for (int i = 0; i < permissions.length; i++) {
            for (int j = 0; j < requiredPermissions.length; j++) {
                if (permissions[i].equals(requiredPermissions[j]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    grantedPermissionsMask |= BitUtils.shiftLeft(1, j);
            }
        }

        // While any bit is still clear, the dialog's OK opens the app settings screen.
        if (grantedPermissionsMask != allPermissionsMask) {
            showPermissionDialog(getResources().getString(R.string.main_perm_required),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    });
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
        decorView.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
                }
            });

        // Example: flagX true enables the button; flagX false with a missionFile set also enables
        // it; flagX false with no missionFile leaves it off. Without every permission it stays off
        // and the example file is not copied.
        boolean controllerEnable = false;
        if (grantedPermissionsMask == allPermissionsMask) {
            // Copied only once all permissions are granted, storage write among them.
            copyRawResource(R.raw.mission_example, app.getPlanDir() + "/example.path");

            controllerEnable = app.getConfig().flagX;
            controllerEnable |= (!app.getConfig().flagX && (app.getConfig().missionFile != null)) ? true : false;
        }

        findViewById(R.id.buttonController).setEnabled(controllerEnable);

        // The location check runs on every resume, apart from the permission result; with both
        // providers off, the dialog's OK opens the system location settings.
        if (isLocationEnabled() == false) {
            showPermissionDialog(getResources().getString(R.string.main_perm_location),
                                 new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(i);
                                    }
                                });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.logError("onStart");

        // show the history notice once after each version change
        String cfgVer = app.getConfig().networkName;
        // The config's networkName field is compared with the app version name. On null or a
        // mismatch, the current version is passed to setConfigName before the history screen
        // opens.
        String curVer = app.getVersionName();
        if (cfgVer == null || !cfgVer.equals(curVer)) {
            app.setConfigName(curVer);
            onClickNotice(null);
        }

        // onStart runs before onResume, so grantedPermissionsMask is already updated when onResume
        // checks it.
        requestMissingPermissions();
    }
}
