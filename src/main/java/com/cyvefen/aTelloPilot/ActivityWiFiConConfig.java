/*
 * Shows the profile editor for the app's shared config. onCreate sets channel to 2 and overwrites
 * several config fields from a string-array preset. It then builds four tabs backed by a pager
 * whose fragments each receive the application object, and tab and pager changes are wired to keep
 * the two in step. The options menu loads a profile file, saves to a chosen file, or resets to
 * defaults through the application's manager; after a load or reset the adapter is told to rebuild
 * every page. Each onPause saves the config as default.
 */
package com.cyvefen.aTelloPilot;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyvefen.Dialogs.FileChooserDialog;
import com.cyvefen.config.ConfigFeaturesFragment;
import com.cyvefen.config.ControllerConfigFragment;
import com.cyvefen.config.ReceiverConfigFragment;
import com.cyvefen.config.TelloConfigFragment;
import com.cyvefen.utils.ScrollableViewPager;

import java.io.File;

public class ActivityWiFiConConfig extends AppCompatActivity {
    /**
     * Null until onCreate builds it; the dismiss and reset handlers check it before refreshing.
     */
    private ConfigPagerAdapter pagerAdapter = null;
    private WiFiConApp app;
    private class ConfigPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Set from the tab count in onCreate, so with four tabs positions 0 to 3 are requested; a
         * fifth tab would need a matching case or getItem would return null.
         */
        int count;

        public ConfigPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    ReceiverConfigFragment receiverConfigFragment = new ReceiverConfigFragment();
                    receiverConfigFragment.setApp(app);
                    return receiverConfigFragment;
                case 1:
                    ControllerConfigFragment controllerConfigFragment = new ControllerConfigFragment();
                    controllerConfigFragment.setApp(app);
                    return controllerConfigFragment;
                case 2:
                    ConfigFeaturesFragment configFeaturesFragment = new ConfigFeaturesFragment();
                    configFeaturesFragment.setApp(app);
                    return configFeaturesFragment;
                case 3:
                    TelloConfigFragment telloConfigFragment = new TelloConfigFragment();
                    telloConfigFragment.setApp(app);
                    return telloConfigFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        // notifyDataSetChanged rebuilds every page, so the pages show the config's values again.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_btcon);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.icon_settings);
        }

        app = (WiFiConApp) getApplication();
        // Channel and the preset are written before the pager is created, so no page fragment
        // exists yet when these values change; loadPreset runs on every onCreate, including a
        // recreation, and overwrites the fields it sets.
        app.getConfig().channel = 2;
        loadPreset(app.getManager().getConfigArrayRes());

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.config_device));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.config_controller));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.config_features));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tello));

        final ScrollableViewPager viewPager = (ScrollableViewPager) findViewById(R.id.viewPager);
        // The page count comes from the tabs added just above, keeping tabs and pages equal in
        // number.
        pagerAdapter = new ConfigPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // Pager page changes update the selected tab; the listener added below does the reverse.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With scrolling turned off on the pager, the tab listener below is what changes pages.
        viewPager.setScrollEnabled(false);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.config_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menuLoadProfile: {
                final FileChooserDialog dialog = new FileChooserDialog(this, "Open", false, app.getProfilesDir());
                Dialog newDialog = dialog.createDialog();
                newDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs on any dismissal of the chooser and passes the selected path, if any, to
                    // load.
                    public void onDismiss(DialogInterface d) {
                        // Null means nothing was chosen, so the current config and pages are left
                        // as they are.
                        if (dialog.getSelectedPath() == null) return;
                        File file = new File(dialog.getSelectedPath());
                        app.getManager().load(file);
                        // Refreshes the pages after the profile is loaded.
                        if (pagerAdapter != null)
                            pagerAdapter.notifyDataSetChanged();
                    }
                });
                return true;
            }

            case R.id.menuSaveProfile: {
                // The current config is saved as default before the chooser opens, so it is stored
                // even if the save dialog is cancelled.
                app.getManager().saveDefault();
                final FileChooserDialog dialog = new FileChooserDialog(this, "Save", true, app.getProfilesDir());
                Dialog newDialog = dialog.createDialog();
                newDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        String path = dialog.getSelectedPath();
                        if (path == null) return;
                        // Forces the .cfg extension, so a chosen path "flight" becomes
                        // "flight.cfg" while "flight.cfg" is kept as is.
                        if (!path.endsWith(".cfg"))
                            path = path + ".cfg";

                        File file = new File(path);
                        app.getManager().save(file);
                    }
                });
                return true;
            }

            case R.id.menuDefaultProfile:
                // Resets through the manager and then rebuilds the pages so they show the default
                // values.
                app.getManager().resetConfig();
                if (pagerAdapter != null)
                    pagerAdapter.notifyDataSetChanged();

                return true;

            default:
                // Items not handled above go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads a string array of at least seven entries in fixed order: aux names, user names, aux
     * index and user index in hexadecimal, rate in decimal, password, and the invert flag. For
     * example an aux index entry "1F" gives 31 and a rate entry "100" gives 100. A shorter array
     * throws ArrayIndexOutOfBoundsException and a malformed number throws NumberFormatException,
     * both inside onCreate.
     */
    private void loadPreset(int presetId) {
        String [] values = app.getResources().getStringArray(presetId);
        app.getManager().setAuxNames(values[0]);
        app.getManager().setUserNames(values[1]);
        app.getConfig().auxIndex = Integer.parseInt(values[2], 16);
        app.getConfig().userIndex = Integer.parseInt(values[3], 16);
        app.getConfig().rate = Integer.parseInt(values[4], 10);
        app.getConfig().password = values[5];
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text, such
        // as "1" or "yes", gives false.
        app.getConfig().invertFlag = Boolean.parseBoolean(values[6]);
    }

    public synchronized void onPause() {
        super.onPause();
        // Persists the config as default whenever the activity leaves the foreground, including on
        // the way to another activity.
        app.getManager().saveDefault();
    }

    public synchronized void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        // Re-applies the app's immersive flags each time the activity returns to the foreground.
        int uiOptions = WiFiConApp.getImmersiveFlags();
        decorView.setSystemUiVisibility(uiOptions);
        // Reapply the flags whenever the system changes the UI visibility
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
