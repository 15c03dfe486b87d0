/*
 * Shows a dialog that lists the files of one directory, so the user can pick one or, in save mode,
 * type a new name or mark files and delete them. The caller builds the object and calls
 * createDialog. After the dialog closes, the caller reads getSelectedPath and isCancelled. The
 * selectionMode, selectedPath and cancelled fields are shared state that the list, button and
 * cancel listeners change. FileListAdapter draws the FileItem list that loadFiles builds. Each
 * row's selected flag lives on its FileItem, and deleting removes rows from that same list.
 */
package com.cyvefen.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class FileChooserDialog {

    private final Context context;
    private final boolean saveEnabled;
    /**
     * True while at least one row is marked; while it is set, a short tap toggles a mark instead
     * of choosing a file.
     */
    private boolean selectionMode = false;
    /**
     * Stays null until a row is tapped outside selection mode or Save is pressed; it is always
     * directory + "/" + a name.
     */
    private String selectedPath = null;
    private String title;
    private final String  directory;
    /**
     * Set only by the dialog's cancel listener; dismiss() calls from a tap or from Save leave it
     * false.
     */
    private boolean cancelled;


    /**
     * One row of the list; selected is toggled by taps and long presses, and the delete button
     * reads it.
     */
    private class FileItem {
        public String name;
        public long lastModified;
        public boolean selected;

        public FileItem (String fname, long time) {
            name = fname;
            lastModified = time;
            selected = false;
        }
    }

    private class FileListAdapter extends BaseAdapter {

        private final Context context;
        private final ArrayList<FileItem> data;
        private final int layoutResId;

        public FileListAdapter(Context context, int resource, ArrayList<FileItem> data) {
            this.context = context;
            this.data = data;
            layoutResId = resource;
        }

        /**
         * Removes from the list given to the constructor, which is the list loadFiles built; the
         * caller must call notifyDataSetChanged afterwards.
         */
        public Object removeItem (int position) {
            return data.remove(position);
        }

        @Override
        public int getCount() {
            return data.size(); // 필요한 item 숫자를 return
        }

        @Override
        public Object getItem(int position) {
            return data.get(position); // 실제 index에 해당되는 아이템 return
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listeners rely on the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // LayoutInflater를 불러옴
            // A new row is inflated on each call and convertView is ignored, so no background
            // colour carries over from a recycled row.
            convertView = inflater.inflate(layoutResId, parent, false); // xml 레이아웃 가져옴

            TextView nameView = (TextView) convertView.findViewById(R.id.textFileName); // view에 id로 접근
            TextView dtView = (TextView) convertView.findViewById(R.id.textFileDate);

            FileItem item = data.get(position);

            // list에 담겨있는 요소에 대한 값 지정해줌.
            nameView.setText(item.name);

            // java.sql.Date prints yyyy-mm-dd and tm appends " HH:MM" in local time, so a row
            // shows the date followed by the hour and minute.
            java.sql.Date dateTime=new java.sql.Date(item.lastModified);
            Calendar c = Calendar.getInstance();
            c.setTime(dateTime);

            String tm = (String.format(" %02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));

            dtView.setText(dateTime.toString() + tm);
            // Only marked rows get the highlight colour; unmarked rows keep the layout's own
            // background because each row is freshly inflated.
            if (item.selected == true) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.background));

            }
            return convertView;
        }
    }

    /**
     * Creates the folder and any missing parents up front, so that loadFiles has a folder to list.
     */
    public FileChooserDialog (Context context, String fileTitle, boolean saveMode, String dir) {

        this.context = context;
        saveEnabled = saveMode;
        directory = dir;
        title = fileTitle;
        cancelled = false;

        File files = new File(directory);
        if (!files.exists()) {
            files.mkdirs();
        }

    }

    /**
     * Adds every entry, folders included, in the order listFiles returns them; there is no sorting
     * or filtering.
     */
    private ArrayList<FileItem> loadFiles () {
        ArrayList<FileItem> data = new ArrayList<>();

        File f = new File(directory);
        File[] files = f.listFiles();
        // a folder that cannot be listed shows no files
        if (files == null)
            return data;

        for (int i=0; i<files.length; i++) {
            // Rebuilds the full path from directory only to read the modification time;
            // File.lastModified returns 0 if the file cannot be read.
            String fileName = directory + "/" + files[i].getName();
            File fileFull = new File(fileName);
            AppLogger.logDebug("FileName:"+fileName);

            data.add(new FileItem(files[i].getName(), fileFull.lastModified()));
        }

        return data;
    }

    public String getSelectedPath () {
        return selectedPath;
    }

    /**
     * First stretches the window to MATCH_PARENT, then, once layoutDialog has been measured at
     * that width, sets the window to the layout's measured width; it has effect only after the
     * dialog is shown.
     */
    public void fitDialogWidth(final Dialog dialog) {
        WindowManager.LayoutParams lp = new  WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        final RelativeLayout layout = dialog.findViewById(R.id.layoutDialog);
        if(layout != null) {
            layout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // setAttributes causes another layout pass, so the listener removes
                            // itself first and runs only once.
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            WindowManager.LayoutParams lp = new  WindowManager.LayoutParams();
                            lp.copyFrom(dialog.getWindow().getAttributes());
                            lp.width = layout.getWidth();
                            dialog.getWindow().setAttributes(lp);
                        }
                    }
            );
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Each call reloads the file list, builds a new Dialog, wires its listeners, shows it and
     * returns it.
     */
    public Dialog createDialog () {
        final Dialog dialog;

        dialog = new Dialog(context, R.style.NoTitledDialog);

        // The dialog window gets the app's immersive flags, and the listener re-applies them each
        // time the system UI visibility changes.
        View decorView = dialog.getWindow().getDecorView();
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Re-apply the app's system UI flags whenever they change
                decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            }
        });
        // A transparent window background lets the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_file_list);
        dialog.setCancelable(true);
        // Runs on a back press or any other cancel, but not on the dismiss() calls below, which is
        // how isCancelled tells a choice from an abort.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                       public void onCancel(DialogInterface di)
                                       {
                                           cancelled = true; // set canceled true
                                       }
                                   }

        );

        TextView tv = dialog.findViewById(R.id.textViewTitle);
        tv.setText(title);

        // In open mode the file-name row and Save button are hidden.
        if (saveEnabled == false) {
            LinearLayout vv = (LinearLayout) dialog.findViewById(R.id.layoutSave);
            vv.setVisibility(View.GONE);
        }

        ArrayList<FileItem> data = loadFiles();

        final FileListAdapter fileAdapter = new FileListAdapter(this.context, R.layout.dialog_file_list_item, data);
        final ListView listView = (ListView) dialog.findViewById(R.id.listFile);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View v, int position, long id) {

                FileListAdapter adapter = (FileListAdapter)listView.getAdapter();
                if (adapter == null)
                    return;

                FileItem item = (FileItem) adapter.getItem(position);

                AppLogger.logDebug("sel " + position + ", name " + item.name);

                // selectionMode only becomes true through a long press, and long presses are wired
                // only in save mode, so in open mode a tap always chooses the file.
                if (selectionMode == true) {
                    item.selected = !item.selected;
                    adapter.notifyDataSetChanged();

                    final Button buttonDel = (Button) dialog.findViewById(R.id.buttonDel);

                    int i;
                    // Looks for any marked row; if none is found the loop ends with i equal to the
                    // count (for example, 3 rows with none marked ends with i == 3), which hides
                    // Delete and leaves selection mode.
                    for (i=0; i<adapter.getCount(); i++) {
                        item = (FileItem) adapter.getItem(i);
                        if (item.selected == true) {
                            selectionMode = true;
                            buttonDel.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    if (i == adapter.getCount()) {
                        buttonDel.setVisibility(View.GONE);
                        selectionMode = false;
                    }
                }
                else {
                    item = (FileItem) adapter.getItem(position);
                    // Choosing a file records its path and closes the dialog; the caller reads it
                    // through getSelectedPath.
                    selectedPath = directory + "/" + item.name;
                    dialog.dismiss();
                }
            }
        });

        if (saveEnabled) {

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick (AdapterView < ? > adapterView, View view, int position, long id){
                    // A long press toggles the mark on that row even when selection mode is off,
                    // which is how selection mode starts.
                    FileListAdapter adapter = (FileListAdapter) adapterView.getAdapter();

                    FileItem item = (FileItem) adapter.getItem(position);
                    item.selected = !item.selected;
                    adapter.notifyDataSetChanged();


                    final Button buttonDel = (Button) dialog.findViewById(R.id.buttonDel);
                    // The click listener is set again on every long press; only the latest one is
                    // kept, and each one reads the adapter again when clicked.
                    buttonDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {

                            FileListAdapter adapterDel = (FileListAdapter) listView.getAdapter();
                            if (adapterDel == null)
                                return;

                            // Walks from the end so that removing row i does not shift rows not
                            // yet checked; for example, with rows 1 and 2 marked out of 0..3, row
                            // 2 is removed before row 1 and both go, whereas a forward walk would
                            // skip the row that shifts into index 1.
                            for (int i = adapterDel.getCount() - 1; i >= 0; i--) {
                                FileItem itemDel = (FileItem) adapterDel.getItem(i);

                                if (itemDel.selected == true) {
                                    String fname = directory + "/" + itemDel.name;
                                    File del = new File(fname);
                                    del.delete();

                                    adapterDel.removeItem(i);
                                }
                            }
                            // After the delete no marks remain, so selection mode ends and the
                            // button is hidden.
                            selectionMode = false;

                            buttonDel.setVisibility(View.GONE);
                            adapterDel.notifyDataSetChanged();
                        }
                    });

                    int i;
                    for (i=0; i<adapter.getCount(); i++) {
                        item = (FileItem) adapter.getItem(i);
                        if (item.selected == true) {
                            selectionMode = true;
                            buttonDel.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    if (i == adapter.getCount()) {
                        buttonDel.setVisibility(View.GONE);
                        selectionMode = false;
                    }



                    // Returning true consumes the long press, so the normal click listener does
                    // not also fire for it.
                    return true;
                }
            });

            final Button buttonSave = dialog.findViewById(R.id.buttonSave);
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    EditText fname = dialog.findViewById(R.id.editFileName);

                    // The typed text is used as is; an empty field gives the directory path
                    // followed by a slash.
                    selectedPath = directory + "/" + fname.getText().toString();
                    dialog.dismiss();
                }
            });
        }

        // The dialog is shown before fitDialogWidth so that the window exists and a layout pass
        // will follow for the width listener.
        dialog.show();

        fitDialogWidth(dialog);

        return dialog;
    }
}
