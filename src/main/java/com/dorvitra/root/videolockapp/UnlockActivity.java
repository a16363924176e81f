/*
 * Shows the locked .vsam files found in the VideoLock folder on external storage as a list, and
 * unlocks the ones the user picks. onCreate scans the folder into comp_list and wraps each file
 * name in an unloc_tile for unloc_adapter. It also builds the pls_wait dialog, which the adapter,
 * the selection counter sel_tv and the decript_files task all share. Pressing Done hands the
 * adapter's selected names to decript_files in "perm" mode, and that task fills in and dismisses
 * the dialog.
 */
package com.dorvitra.root.videolockapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnlockActivity extends AppCompatActivity {
    private List<File> comp_list = new ArrayList<File>();
    /**
     * Static, so the path is fixed when the class loads; decript_files and del_fil build the same
     * folder path.
     */
    private static String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoLock/";
    private List<unloc_tile> sel_til_lst = new ArrayList<>();
    private RecyclerView unlock_recy;
    private LinearLayoutManager linearLayoutManager;
    private unloc_adapter adapter;
    private Context context;
    private Handler handler;
    private Dialog pls_wait;

    private TextView sel_tv, done_tv;
    private int bak_prsd = 0;

    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public final int EXTERNAL_REQUEST = 138;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);

        context = this;
        // Bound to the main looper, so Runnables posted here run on the UI thread.
        handler = new Handler(context.getMainLooper());

        sel_tv = findViewById(R.id.text_selected);
        done_tv = findViewById(R.id.tv_done);

        unlock_recy = findViewById(R.id.unloc_recy);
        // scanfolder must fill sel_til_lst before the adapter below is created from it.
        scanfolder();
        Collections.reverse(comp_list);
        pls_wait = new Dialog(context);
        pls_wait.setCancelable(false);
        // requestFeature has to come before setContentView on the same window, or the framework
        // throws.
        pls_wait.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        pls_wait.setContentView(getLayoutInflater().inflate(R.layout.wait_per, null));
        adapter = new unloc_adapter(sel_til_lst, context, pls_wait, sel_tv);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.canScrollVertically();
        unlock_recy.setLayoutManager(linearLayoutManager);
        unlock_recy.setItemAnimator(new DefaultItemAnimator());
        unlock_recy.setAdapter(adapter);
        done_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, a hint is shown and no task starts.
                if (adapter.getTitl_lst().size() <= 0) {
                    Toast.makeText(context, "please a select file", Toast.LENGTH_SHORT).show();
                } else {
                    pls_wait.show();
                    new decript_files(context, "perm", pls_wait).execute(adapter.getTitl_lst());
                }
            }
        });


    }

    /**
     * Below API 23 this returns true, because storage permissions are granted at install. From API
     * 23 it returns true only when write access is already held. Otherwise it asks for both
     * storage permissions and returns false, and the user's answer arrives later through the
     * activity's permission callback.
     */
    public boolean requestForPermission() {
        boolean ans = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (canAccessExternalSd()) {
                ans = true;
            } else {

                ans = false;
                requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            }
        }
        return ans;
    }

    public boolean canAccessExternalSd() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }


    private boolean hasPermission(String perm) {
        return (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
    }

    private void scanfolder() {
        requestForPermission();
        File folder = new File(home_dir);
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles != null) {
            for (File file : listOfFiles) {
                if (file.isFile()) {

                    String file_path = file.getAbsolutePath();
                    // Takes the text after the last dot, so "clip.mp4.vsam" gives "vsam". With no
                    // dot, lastIndexOf gives -1, the whole path is kept, and the file fails the
                    // test below.
                    String file_extention = file_path.substring(file_path.lastIndexOf(".") + 1);
                    if (file_extention.equalsIgnoreCase("vsam")) {
                        comp_list.add(file);
                    }
                }
            }
            // Runs only when the folder could be listed; a missing or unreadable folder leaves
            // both lists empty, which the check below then reports.
            get_sel_lst();
        }

        if (comp_list.isEmpty()) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "! No videos found", Toast.LENGTH_LONG).show();

                }
            });

        }
    }

    private void get_sel_lst() {

        int inc = comp_list.size();

        for (int i = 0; i < inc; i++) {
            File file = comp_list.get(i);
            // Each tile gets the full file name, .vsam suffix included, in the order listFiles
            // returned.
            unloc_tile unloc_til = new unloc_tile(file.getName(), context);
            sel_til_lst.add(unloc_til);
        }
    }

    @Override
    public void onBackPressed() {
        // A first press only counts. The second and every later press close the wait dialog if it
        // is open and go to HomeActivity.
        bak_prsd++;
        if (bak_prsd >= 2) {
            if (pls_wait.isShowing()) {
                pls_wait.dismiss();
            }
            Intent intent = new Intent(context, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
