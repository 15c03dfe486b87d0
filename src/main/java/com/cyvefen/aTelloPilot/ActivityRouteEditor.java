/*
 * Hosts a full-screen route editor in which a grid camera overlay and a route overlay share one
 * graphic overlay view, and toolbar image toggles drive both. Tool buttons select an editing mode
 * on the route overlay, and the overlay reports back through a change callback that locks or
 * unlocks the other tools and shows toasts. New, load, save and exit go through confirmation
 * dialogs that are kept immersive. The file name label and the route state are carried across
 * recreation through the saved instance state bundle.
 */
package com.cyvefen.aTelloPilot;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.Dialogs.FileChooserDialog;
import com.cyvefen.editor.GridOverlay;
import com.cyvefen.editor.RouteEditorOverlay;
import com.cyvefen.utils.AppLogger;

import java.io.File;

public class ActivityRouteEditor extends android.support.v7.app.AppCompatActivity {
    /**
     * The order of these ids fixes the editing mode numbers: the button at index i selects mode i
     * + 1 on the route overlay, so the target tool is mode 1 and the panorama tool is mode 12.
     */
    private static final int []toolIds = new int[] {
            R.id.imageViewTarget,
            R.id.imageViewTrash, R.id.imageViewCutPaste,
            R.id.imageViewTakeOff, R.id.imageViewLanding,
            R.id.imageViewTurn, R.id.imageViewAlt,
            R.id.imageViewFlip, R.id.imageViewPhoto, R.id.imageViewVideo, R.id.imageViewOrbit, R.id.imageViewPanorama
    };

    private WiFiConApp app;
    private GridOverlay mapCamera;
    private RouteEditorOverlay routeManager;
    private GraphicOverlay overlay = null;

    /**
     * Parallel to toolIds, and filled in onCreate; every handler that indexes it assumes onCreate
     * has already run.
     */
    private ImageToggle[] toolButtons = new ImageToggle[toolIds.length];
    private ImageToggle zoomInButton, zoomOutButton, newButton, openButton, saveButton, exitButton, borderButton;

    /**
     * Returns without change when the button is not one of the tool buttons, so file, zoom or
     * border buttons never clear the tool selection. Otherwise every other tool is unchecked,
     * which keeps at most one tool checked.
     */
    private void deselectOthers(ImageToggle button) {
        boolean bFound = false;
        for (ImageToggle b : toolButtons) {
            if (b == button) {
                bFound = true;
                break;
            }
        }
        if (!bFound) {
            return;
        }
        for (ImageToggle b : toolButtons) {
            if (b != button) {
                b.setChecked(false);
            }
        }
    }
    /**
     * Its message text is centred when the toast has a view with a message view (text toasts of
     * apps targeting API 30+ have none and are shown as they are).
     */
    private void showToast(String text) {
        Toast toast = Toast.makeText(ActivityRouteEditor.this, text, Toast.LENGTH_SHORT);
        View toastView = toast.getView();
        if (toastView != null) {
            TextView v = toastView.findViewById(android.R.id.message);
            if (v != null) {
                v.setGravity(Gravity.CENTER);
            }
        }
        toast.show();
    }
    /**
     * A linear search over the parallel arrays that returns -1 for an unknown id. Callers pass
     * only ids from toolIds, so for the cut/paste id it returns 2.
     */
    private int indexOfToolId(int id) {
        for (int index = 0; index < toolButtons.length; index++) {
            if (toolIds[index] == id) {
                return index;
            }
        }
        return -1;
    }
    private void showToastResource(int resourceId) {
        String resString = app.getResources().getString(resourceId);
        showToast(resString);
    }

    /**
     * Builds a load chooser rooted at the app's plan directory. The dismiss listener loads the
     * route and updates the file name label only when a path was picked, so cancelling leaves the
     * current route and label untouched.
     */
    private void showLoadDialog() {
        FileChooserDialog chooser = new FileChooserDialog(ActivityRouteEditor.this, "Load", false, app.getPlanDir());
        Dialog dialog = chooser.createDialog();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppLogger.logDebug("load:%s", chooser.getSelectedPath());
                if (routeManager != null && chooser.getSelectedPath() != null) {
                    File f = new File(chooser.getSelectedPath());
                    TextView textView = findViewById(R.id.textViewFileName);
                    textView.setText(f.getName());
                    routeManager.loadPath(chooser.getSelectedPath());
                }
            }
        });
    }
    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }
    /**
     * The border toggle's checked state is passed straight to the route overlay as its
     * touch-relative flag. It starts checked in onCreate.
     */
    public void onClickBorder(View view) {
        borderButton.toggle();
        if (routeManager != null) {
            routeManager.setTouchRelative(borderButton.isChecked());
        }
    }
    /**
     * A route with more than one waypoint asks for confirmation before the activity finishes; with
     * zero or one waypoint it finishes at once. The back key is also routed here.
     */
    public void onClickExit(View view) {
        exitButton.toggle();
        if (routeManager != null && routeManager.getWaypoints().size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRouteEditor.this);
            builder.setTitle(R.string.route_exit_title);
            builder.setMessage(R.string.route_exit_text);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ActivityRouteEditor.this.finish();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            // Immersive flags are applied to the dialog's own window and re-applied on every
            // visibility change, so showing the dialog does not bring back the system bars.
            final View decorView = dialog.getWindow().getDecorView();
            decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * Uses the same waypoint threshold as exit: more than one waypoint asks for confirmation
     * before the file chooser opens, otherwise the chooser opens directly.
     */
    public void onClickLoad(View view) {
        openButton.toggle();
        if (routeManager != null && routeManager.getWaypoints().size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRouteEditor.this);
            builder.setTitle(R.string.route_load_title);
            builder.setMessage(R.string.route_load_text);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showLoadDialog();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            final View decorView = dialog.getWindow().getDecorView();
            decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
                }
            });
            dialog.show();
        } else {
            showLoadDialog();
        }
    }
    /**
     * Always asks for confirmation, whatever the route size. On Yes the route is cleared and the
     * label is reset to "noname".
     */
    public void onClickNew(View view) {
        newButton.toggle();

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRouteEditor.this);
        builder.setTitle(R.string.route_new_title);
        builder.setMessage(R.string.route_new_text);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (routeManager != null) {
                    routeManager.clearPath();
                }
                TextView textView = findViewById(R.id.textViewFileName);
                textView.setText("noname");
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        final View decorView = dialog.getWindow().getDecorView();
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            }
        });
        dialog.show();
    }

    /**
     * The chooser is built in save mode. A null selection on dismiss means the dialog was
     * cancelled. If the chosen file already exists, an overwrite confirmation is shown first;
     * otherwise the route is saved directly. In both cases the label is updated only after the
     * save call.
     */
    public void onClickSave(View view) {
        saveButton.toggle();
        FileChooserDialog chooser = new FileChooserDialog(ActivityRouteEditor.this, "Save", true, app.getPlanDir());
        Dialog dialog = chooser.createDialog();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (chooser.getSelectedPath() == null) {
                    return;
                }
                AppLogger.logDebug("save:%s", chooser.getSelectedPath());
                File file = new File(chooser.getSelectedPath());
                if (file.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRouteEditor.this);
                    builder.setTitle(R.string.route_save_title);
                    builder.setMessage(R.string.route_save_text);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (routeManager != null && chooser.getSelectedPath() != null) {
                                routeManager.savePath(chooser.getSelectedPath());
                                TextView textView = findViewById(R.id.textViewFileName);
                                textView.setText(file.getName());
                            }
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog confirmDialog = builder.create();
                    final View decorView = confirmDialog.getWindow().getDecorView();
                    decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
                    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
                        }
                    });
                    confirmDialog.show();
                } else {
                    if (routeManager != null && chooser.getSelectedPath() != null) {
                        routeManager.savePath(chooser.getSelectedPath());
                        TextView textView = findViewById(R.id.textViewFileName);
                        textView.setText(file.getName());
                    }
                }
            }
        });
    }
    /**
     * Finds which tool button was tapped by comparing views. A view that belongs to no tool button
     * is ignored.
     */
    public void onClickTool(View view) {
        int indexSelected = -1;
        for (int index = 0; index < toolButtons.length; index++) {
            if (toolButtons[index].getView() == view) {
                indexSelected = index;
                break;
            }
        }
        if (indexSelected < 0) {
            return;
        }
        // Only a true result from toggle leads to a mode change. An unchecked result resets the
        // tools: every button becomes toggleable again, the cut/paste button goes back to its
        // first image and the mode returns to 0. A checked result clears the other tools and
        // selects mode index + 1, so tapping the trash tool at index 1 selects mode 2.
        boolean state = toolButtons[indexSelected].toggle();
        if (state) {
            if (!toolButtons[indexSelected].isChecked()) {
                for (int index = 0; index < toolButtons.length; index++) {
                    toolButtons[index].setToggleable(true);
                }
                int index = indexOfToolId(R.id.imageViewCutPaste);
                toolButtons[index].setImageIndex(0);
                routeManager.setMode(0);
            } else {
                deselectOthers(toolButtons[indexSelected]);
                routeManager.setMode(indexSelected + 1);
            }
        }
    }
    /**
     * Each zoom button bails out when it is disabled, when there is no camera, or when the camera
     * reports it cannot change further. After a step it disables itself at the limit and
     * re-enables the opposite button. This one steps the camera through canZoomOut and zoomOut.
     */
    public void onClickZoomIn(View view) {
        if (!zoomInButton.isToggleable()) {
            return;
        }
        if (mapCamera == null) {
            return;
        }
        if (!mapCamera.canZoomOut()) {
            return;
        }
        zoomInButton.setChecked(true);
        mapCamera.zoomOut();
        if (!mapCamera.canZoomOut()) {
            zoomInButton.setToggleable(false);
        }
        if (!zoomOutButton.isToggleable()) {
            zoomOutButton.setToggleable(true);
        }
    }
    /**
     * Mirrors onClickZoomIn, using canZoomIn and zoomIn and enabling or disabling the opposite
     * button.
     */
    public void onClickZoomOut(View view) {
        if (!zoomOutButton.isToggleable()) {
            return;
        }
        if (mapCamera == null) {
            return;
        }
        if (!mapCamera.canZoomIn()) {
            return;
        }
        zoomOutButton.setChecked(true);
        mapCamera.zoomIn();
        if (!mapCamera.canZoomIn()) {
            zoomOutButton.setToggleable(false);
        }
        if (!zoomInButton.isToggleable()) {
            zoomInButton.setToggleable(true);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_route_editor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.icon_48);
        }

        app = (WiFiConApp) getApplication();

        newButton = new ImageToggle(this, R.id.imageViewNew, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 100, true);
        openButton = new ImageToggle(this, R.id.imageViewOpen, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 100, true);
        saveButton = new ImageToggle(this, R.id.imageViewSave, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 100, true);
        exitButton = new ImageToggle(this, R.id.imageViewExit, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 100, true);
        // The border and tool toggles are created with 0 where the file and zoom buttons use 100.
        borderButton = new ImageToggle(this, R.id.imageViewBorder, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 0, true);
        borderButton.setChecked(true);
        zoomInButton = new ImageToggle(this, R.id.imageViewZoomIn, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 100, true);
        zoomOutButton = new ImageToggle(this, R.id.imageViewZoomOut, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 100, true);

        for (int index = 0; index < toolButtons.length; index++) {
            toolButtons[index] = new ImageToggle(this, toolIds[index], R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 0, true);
            // The cut/paste tool gets a second image. The route callback switches it to that image
            // with setImageIndex(1) and back with setImageIndex(0).
            if (toolIds[index] == R.id.imageViewCutPaste) {
                toolButtons[index].addImageResources(new int[] {R.drawable.fn_paste_48});
            }
        }

        overlay = findViewById(R.id.overlayEditor);

        // The grid overlay is added to the overlay view before the route overlay, and it serves as
        // the route overlay's mapper, so setMapper needs it already set up. Its pan area is the
        // display's real size.
        mapCamera = new GridOverlay(overlay);
        mapCamera.setCellSize(100.0F);
        mapCamera.setLineMode(1);
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        mapCamera.setPanRect(new Rect(0, 0, point.x, point.y));
        overlay.add(mapCamera);

        routeManager = new RouteEditorOverlay(overlay);
        routeManager.setMapper(mapCamera);
        overlay.add(routeManager);
        routeManager.setCallback(new GraphicOverlay.Graphic.OnChangeListener() {
            @Override
            public void onChanged(Object key, Object val) {
                // val is the 1-based tool index for events 1 and 2, a string resource id for event 3
                switch ((int) key) {
                    // Event 1 locks the other tools while the tool that raised it is busy. For
                    // example, val 3 gives index 2, the take-off tool, which switches to image 1
                    // while the other tools become untoggleable. Event 2 reverses this. Any other
                    // key is ignored.
                    case 1:
                        int index = (int) val;
                        index -= 1;
                        toolButtons[index].setImageIndex(1);
                        for (int i = 0; i < toolButtons.length; i++) {
                            if (i != index) {
                                toolButtons[i].setToggleable(false);
                            }
                        }
                        break;
                    case 2:
                        index = (int) val;
                        index -= 1;
                        toolButtons[index].setImageIndex(0);
                        for (int i = 0; i < toolButtons.length; i++) {
                            if (i != index) {
                                toolButtons[i].setToggleable(true);
                            }
                        }
                        break;
                    case 3:
                        showToastResource((int)val);
                        break;
                }
            }
        });

        // The mini map's screen rectangle is known only after layout, so it is read in the first
        // global layout pass and handed to the grid camera as its selection rectangle. The
        // listener then removes itself, so this runs only once.
        View miniMap = findViewById(R.id.viewMiniMap);
        if (miniMap != null) {
            miniMap.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            miniMap.getGlobalVisibleRect(r);
                            AppLogger.logDebug("%d, %d, %d, %d", r.left, r.top, r.right, r.bottom);
                            mapCamera.setSelectionRect(r);
                            miniMap.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back goes through the same path as the exit button, including the waypoint confirmation,
        // and the key is reported as consumed. Any other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            onClickExit(exitButton.getView());
        } else {
            return super.onKeyDown(keyCode, msg);
        }
        return true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // The route overlay restores its own part of the bundle, and the label is then set from
        // the "NAME" entry written in onSaveInstanceState.
        if (routeManager != null) {
            routeManager.restoreState(inState);
        }
        if (inState != null) {
            String value = inState.getString("NAME");
            TextView textView = findViewById(R.id.textViewFileName);
            textView.setText(value);
        }
    }
    @Override
    public synchronized void onResume() {
        super.onResume();
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
        // The listener re-applies the immersive flags whenever the system changes UI visibility,
        // so the bars hide again after they have been revealed.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (routeManager != null) {
            routeManager.saveState(outState);
        }
        TextView textView = findViewById(R.id.textViewFileName);
        // Stored under "NAME" so that onRestoreInstanceState can put the file name back into the
        // label.
        outState.putString("NAME", textView.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
