/*
 * Decides the first screen from two booleans in private shared preferences. If privacy has not
 * been accepted, it opens PrivacyActivity. If it has, it initialises the ads SDK, and main_exe
 * opens PinActivity in "check" mode when a PIN exists or in "create" mode otherwise. Both routes
 * finish this activity after starting the next one.
 */
package com.dorvitra.root.videolockapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {
    private static final int SELECT_VIDEO = 2203;
    public final String[] EXTERNAL_PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public final int EXTERNAL_REQUEST = 138;
    private static String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VideoLock/";
    private Context context;
    private ImageView lok_btn,unlok_btn,menu_btn;
    private int back_prsd = 0;
    private String pincreated,privacy_accepted;
    private SharedPreferences.Editor vpl_app_pref_editor;
    private SharedPreferences vpl_app_prefs;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // One preferences file holds both the privacy flag and the PIN flag.
        vpl_app_prefs = getSharedPreferences(getResources().getString(R.string.shrd_pref_name), MODE_PRIVATE);
        //check first launch or not
        privacy_accepted = String.valueOf(vpl_app_prefs.getBoolean(getResources().getString(R.string.privacy_accepted),false));
        // String.valueOf of a boolean gives only "true" or "false", so one of the first two cases
        // always runs; a missing key reads as false.
        switch (privacy_accepted) {
            case "true":
                // The ads SDK is initialised only after privacy has been accepted.
                MobileAds.initialize(this);
                main_exe();
                break;
            case "false":
                startActivity(new Intent(this,PrivacyActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    private void main_exe() {
        setContentView(R.layout.activity_main);
        context = this;
        // The permission prompt is raised while PinActivity starts; its result is not awaited.
        requestForPermission();
        pincreated = String.valueOf(vpl_app_prefs.getBoolean(getString(R.string.pref_crtd_pin),false));
        // pref_crtd_pin defaults to false, so a missing key leads to "create" mode.
        switch (pincreated){
            case "true":
                Intent i_active = new Intent(context,PinActivity.class);
                i_active.putExtra(getString(R.string.pin_check_typ),"check");
                startActivity(i_active);
                finish();
                break;
            case "false":
                Intent i_create = new Intent(context,PinActivity.class);
                i_create.putExtra(getString(R.string.pin_check_typ),"create");
                startActivity(i_create);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when write permission is held or the OS is below Android 6; otherwise it
     * requests permission and returns false straight away.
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

    public boolean canAccessExternalSd() {
        return(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(this, perm)== PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onBackPressed() {
        // The first press only counts; the second finishes the activity.
        back_prsd = back_prsd+1;
        if(back_prsd >= 2) {
            finish();
        }
    }
}
