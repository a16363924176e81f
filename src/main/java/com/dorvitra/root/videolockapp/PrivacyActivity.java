/*
 * Shows a terms dialog that cannot be dismissed without a choice, with a clickable policy link.
 * Accepting records the acceptance in shared preferences, creates the VideoLock folder on external
 * storage, creates the database and its table through sqhelpr, and moves on to MainActivity;
 * Cancel just closes the screen. Storage permission is requested when the dialog appears and again
 * before the folder is made.
 */
package com.dorvitra.root.videolockapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;

public class PrivacyActivity extends AppCompatActivity {

    private String shr_dlog_titl = "Terms and conditions";

    private String shr_dlog_neg = "Cancel";
    private String shr_dlog_pos = "OK";
    private String shar_link = "https://privacy.example/video_lock_app.html";
    /**
     * The message embeds the policy link so that Linkify can turn it into a tappable span.
     */
    private String shar_msg = "By clicking ok you are accepting to our terms and conditions as mensioned in privacy policy-"+shar_link;
    private SharedPreferences prcy_pref;
    private SharedPreferences.Editor  prcy_pref_edtr;
    private String ext_dir =  Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Folder that dir_checker creates on acceptance.
     */
    private String home_dir = ext_dir+"/VideoLock";

    /**
     * Counts system back presses; the second one closes the screen.
     */
    private int bck_prsd = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        prcy_pref = getSharedPreferences(getResources().getString(R.string.shrd_pref_name),MODE_PRIVATE);
        shr_dilog();
    }

    private void shr_dilog() {
        // The message is shown in a custom TextView because the link movement method must be set
        // on it for the link to react to taps.
        final TextView message = new TextView(this);
        final SpannableString s =
                new SpannableString(shar_msg);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        message.setGravity(4);
        message.setText(s);
        message.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(shr_dlog_titl)
                .setView(message);
        // Not cancelable, so only the two buttons dismiss the dialog and a choice is always made.
        builder.setCancelable(false);
        builder.setNegativeButton(shr_dlog_neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });// negative event
        builder.setPositiveButton(shr_dlog_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Order on acceptance: save the flag, make the folder, create the database, create
                // the table, then open MainActivity and close this screen.
                prcy_pref_edtr = prcy_pref.edit();
                prcy_pref_edtr.putBoolean(getResources().getString(R.string.privacy_accepted),true);
                prcy_pref_edtr.apply();
                prcy_pref_edtr.commit();
                dir_checker(home_dir);
                create_dbase();
                Intent main_prcy_intet = new Intent(PrivacyActivity.this,MainActivity.class);
                cret_dbTAB(getString(R.string.table_name));
                startActivity(main_prcy_intet);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The permission request is raised after the dialog is shown, so the system prompt appears
        // over it.
        requestForPermission();
    }
    private void create_dbase(){
        // Opens the named database for writing at version 1 and closes it again; nothing is
        // written here.
        sqhelpr sq = new sqhelpr(this,getResources().getString(R.string.database_name),null,1);
        sq.getWritableDatabase();

        sq.close();
    }

    /**
     * Opens a new helper on the same database and has it create the table named by the argument,
     * then closes the helper.
     */
    private void cret_dbTAB(String table_name){
        sqhelpr sq = new sqhelpr(this,getResources().getString(R.string.database_name),null,1);
        SQLiteDatabase sqdb = sq.getWritableDatabase();
        sq.creat_TB(sqdb,table_name);

        sq.close();
    }

    /**
     * Creates the folder and any missing parents when the path is absent or is not a directory.
     * The non-short-circuit | evaluates both checks and gives the same result as ||.
     */
    private void dir_checker(String dir_path){
        requestForPermission();
        File home = new File(dir_path);
        if (!home.exists() | !home.isDirectory()){
            requestForPermission();
            home.mkdirs();
        }
    }

    /**
     * On Android 6.0 and later, requests both storage permissions when write access is missing and
     * returns whether it was granted; earlier versions return true.
     */
    public boolean requestForPermission() {
        boolean hasPermissions = true;
        // if os is above lollipop check runtime permissions
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!canAccessExternalSd()) {
                hasPermissions = false;
                requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            } else {
                hasPermissions = true;
            }
        }
        return hasPermissions;
    }
    public final String[] EXTERNAL_PERMS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };
    public final int EXTERNAL_REQUEST = 138;
    public boolean canAccessExternalSd() {
        return(hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"));
    }
    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(this, perm)== PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onBackPressed() {
        bck_prsd++;
        if (bck_prsd>=2)
            finish();
    }

}
