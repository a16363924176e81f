/*
 * Shows the videos kept in the VideoLock folder on external storage and lets the user add more.
 * onCreate scans that folder into comp_list, reverses it, and passes it to recy_adapter together
 * with one shared wait dialog. The lock button opens a system picker for one or several videos.
 * onActivityResult collects their URIs as strings, shows the wait dialog and hands the URIs to
 * encript_fls. The popup menu opens the unlock screen, the PIN screen or a store page, and
 * finishes this activity each time.
 */
package com.dorvitra.root.videolockapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.soloader.SoLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the video picker's result.
     */
    private static final int SELECT_VIDEO = 2203;
    public final String[] EXTERNAL_PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public final int EXTERNAL_REQUEST = 138;
    /**
     * Folder that scanfolder reads; the path is built once from the external storage root when the
     * class loads.
     */
    private static String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VideoLock/";
    /**
     * Filled by scanfolder and reversed in place before it is passed to the adapter.
     */
    private List<File> comp_list = new ArrayList<>();
    private List<File> reverse_list = new ArrayList<>();
    private Context context;
    private LinearLayoutManager linearLayoutManager;
    private ImageView lok_btn,unlok_btn,menu_btn;
    /**
     * Counts back presses over the activity's life; onBackPressed finishes at two.
     */
    private int back_pressed = 0;
    private recy_adapter adapter;
    private RecyclerView file_recycler;
    private Handler handler;
    private AdView ban_AdVw;
    /**
     * Wait dialog that cannot be cancelled; the same instance goes to the adapter and to
     * encript_fls.
     */
    private Dialog pls_wait;
    private Uri seltd_uri;
    private ProgressBar progressBar;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        context = this;
        ban_AdVw = findViewById(R.id.adView);
        AdRequest ban_adRequest = new AdRequest.Builder().build();
        ban_AdVw.loadAd(ban_adRequest);
        // Must be created before scanfolder runs, because scanfolder posts its empty-folder toast
        // through this handler.
        handler = new Handler(context.getMainLooper());
        SoLoader.init(context,false);
        lok_btn = findViewById(R.id.crypt_btn);
        menu_btn = findViewById(R.id.menu_btn);
        file_recycler = findViewById(R.id.recycler_fil);
        scanfolder();
        pls_wait = new Dialog(context);
        pls_wait.setCancelable(false);
        // Reverses whatever order listFiles returned, and is done before the adapter receives the
        // list.
        Collections.reverse(comp_list);
        // requestFeature has to come before setContentView on the dialog's window, or the window
        // throws.
        pls_wait.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        pls_wait.setContentView(getLayoutInflater().inflate(R.layout.wait_per,null));
        adapter = new recy_adapter(comp_list,context,pls_wait);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.canScrollVertically();
        file_recycler.setLayoutManager(linearLayoutManager);
        file_recycler.setItemAnimator(new DefaultItemAnimator());
        file_recycler.setAdapter(adapter);

        lok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent multi_vd_sel = new Intent();
                // Prompts only when write permission is missing; the return value is ignored and
                // the picker opens either way.
                requestForPermission();
                multi_vd_sel.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                multi_vd_sel.setType("video/*");
                // With multiple selection allowed, several picks come back as ClipData, which
                // onActivityResult checks first.
                multi_vd_sel.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                multi_vd_sel.addCategory(Intent.CATEGORY_OPENABLE);
                multi_vd_sel.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(multi_vd_sel,"select a video"),SELECT_VIDEO);

            }
        });

        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportMenu(menu_btn);
            }
        });

    }

    private void showReportMenu(View atch_btn) {

        PopupMenu popup = new PopupMenu(context, atch_btn);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_report, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener());
        popup.show();

    }

    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        public MyMenuItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent decide;
            // Each known item starts the next screen, finishes this one and returns true to mark
            // the click as handled; any other id returns false.
            switch (item.getItemId()) {
                case R.id.action_unlock:
                    decide = new Intent(context,UnlockActivity.class);
                    startActivity(decide);
                    finish();
                    return true;
                case R.id.action_change_pass:
                    decide = new Intent(context,PinActivity.class);
                    // Passes "create" as the pin check type, the same value MainActivity sends
                    // when no PIN exists yet.
                    decide.putExtra(getString(R.string.pin_check_typ),"create");
                    startActivity(decide);
                    finish();
                    return true;
                case R.id.action_rem_ads:
                    decide = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.playerpro"));
                    startActivity(decide);
                    finish();
                   return true;
                default:
            }
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results for other request codes are ignored.
        if (requestCode == SELECT_VIDEO && resultCode == RESULT_OK){ //Video selected from storage
            if (data != null){
                List<String> data_str = new ArrayList<>();
                // Several picks arrive in ClipData and getData is not read; a single pick arrives
                // in getData. Choosing 3 videos adds 3 strings in ClipData order.
                if(data.getClipData() != null) { //multi video selected
                    int uri_list_size = data.getClipData().getItemCount();
                    for(int lst = 0; lst < uri_list_size; ++lst) {
                        Uri uriline = data.getClipData().getItemAt(lst).getUri();
                        data_str.add(uriline.toString());
                    }
                }
                else { //Single video selected
                    seltd_uri = data.getData();
                    data_str.add(seltd_uri.toString());
                }
                pls_wait.show();
                // The dialog is shown before the task starts and is passed to it along with the
                // URI strings.
                new encript_fls(pls_wait,context).execute(data_str);
            }

        }
    }

    /**
     * Returns true when write permission is held, or below Android 6 where it is granted at
     * install. Otherwise it starts the runtime request and returns false before the user answers.
     */
    public boolean requestForPermission(){
        boolean result = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!canAccessExternalSd()){
                requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            }
            else {
                result = true;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Tests only write permission, although both permissions are requested.
     */
    public boolean canAccessExternalSd() {
        return(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(context, perm)== PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Keeps regular files whose extension is vsam in any letter case, or whose extension maps to a
     * MIME type containing "video"; subfolders are skipped. listFiles returns null when the folder
     * is missing or unreadable, which leaves the list empty.
     */
    private void scanfolder() {
        requestForPermission();
        File[] file_col = new File(home_dir).listFiles();
        if(file_col != null) {
            for (File file : file_col) {
                if (file.isFile()) {
                    String selstr = file.getAbsolutePath();
                    // With no dot, last_dot is -1 and substring(0) is the whole path, which
                    // matches neither test. For "a.b.vsam" the extension is "vsam".
                    int last_dot = selstr.lastIndexOf(".");
                    String extstr = selstr.substring(last_dot + 1);
                    if (extstr.equalsIgnoreCase("vsam")) {
                        comp_list.add(file);
                    }
                    else {
                        // mp4 maps to video/mp4 and is kept, txt maps to text/plain and is
                        // dropped, and an unknown extension gives null and is dropped.
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extstr);
                        if(type != null && type.contains("video"))
                            comp_list.add(file);
                    }
                }
            }
        }
        // Posted to the main looper, so the toast appears after the current message, here
        // onCreate, finishes.
        if(comp_list.isEmpty()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,"! No videos found",Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The first press dismisses the wait dialog if it is showing. Because the count persists,
        // any second press finishes the activity.
        back_pressed = back_pressed+1;
        if(back_pressed >= 2) {
            finish();
        }
        else if(pls_wait.isShowing())
            pls_wait.dismiss();
    }
}
