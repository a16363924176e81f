/*
 * Builds the display data for one file in the VideoLock folder on external storage. From the name
 * it opens a File and stores its title without extension, its size as whole KB or MB, and its
 * formatted modification time, and it starts unselected. The adapter reads these getters to fill a
 * row and flips the selection through setSel_checked. The constructor also asks for storage
 * permission, so the context must be an Activity.
 */
package com.dorvitra.root.videolockapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class unloc_tile {

    private String file_title;
    private String file_size;
    private String lst_modified;
    /**
     * Computed once when the class loads, and ends in a slash so a bare file name can be appended.
     */
    private static String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoLock/";
    private File myfile;
    private Context context;
    private String file_name;
    private Boolean sel_checked;

    public unloc_tile(String file_name,Context context) {
        this.file_name = file_name;
        this.context = context;
        // The request only starts the system dialog; the reads below go ahead whatever it returns.
        requestForPermission();
        // The file name is appended directly, so it must not start with a slash.
        myfile = new File(home_dir + file_name);
        setFile_title(myfile);
        setFile_size(myfile);
        setSel_checked(false);
        setLst_modified(myfile);
    }

    public String getLst_modified() {
        return lst_modified;
    }

    public void setLst_modified(File file) {
        // Two-digit day, month and year, then a 12-hour clock with AM or PM. If the file does not
        // exist, lastModified returns 0 and the date shown is the epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy  hh:mm:ss a");
        Date resultdate = new Date(file.lastModified());
        lst_modified = sdf.format(resultdate) ;
    }

    public Boolean getSel_checked() {
        return sel_checked;
    }

    public void setSel_checked(Boolean sel_checked) {
        this.sel_checked = sel_checked;
    }

    public String getFile_size() {
        return file_size;
    }

    public void setFile_size(File file) {
        // Sizes are truncated, not rounded. 500000 bytes is 488.28 KB, shown as "488KB". 1572864
        // bytes is 1536 KB, which is at least 1024, so it becomes 1.5 MB and shows as "1MB". A
        // missing file has length 0 and shows "0KB".
        double bytes = file.length();
        double kilobyte = bytes / 1024;
        file_size = String.valueOf((int) kilobyte) + "KB";
        if (kilobyte >= 1024) {
            double mb = kilobyte / 1024;
            file_size = String.valueOf((int) mb) + "MB";
        }
    }

    public String getFile_title() {
        return file_title;
    }

    public void setFile_title(File file) {
        // Cuts at the last dot, so "my.clip.mp4" gives "my.clip". For a name with no dot,
        // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        this.file_title = file.getName().substring(0, file.getName().lastIndexOf("."));
    }

    //region permission requesting method

    public final int EXTERNAL_REQUEST = 138;
    public final String[] EXTERNAL_PERMS = {
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE
    };

    /**
     * Same check as in the adapter: true below API 23 or with write access granted; otherwise it
     * starts a request with code EXTERNAL_REQUEST and returns false.
     */
    public boolean requestForPermission() {
        boolean hasExternalSdReadAccess = true;

        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && !canAccessExternalSd()) {
            hasExternalSdReadAccess = false;

            Activity compactActivity = (Activity) context;
            compactActivity.requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
        }

        return hasExternalSdReadAccess;
    }

    public boolean canAccessExternalSd() {
        return (hasPermission(WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {

        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, perm));
    }
    //endregion

}
