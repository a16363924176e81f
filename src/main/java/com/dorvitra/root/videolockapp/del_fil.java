/*
 * Deletes one file from the VideoLock folder on a background thread; the file is named by the
 * first argument to execute. decript_files starts this task with the locked .vsam name once that
 * file has been decrypted. The constructor checks storage permission on the calling thread before
 * execute runs.
 */
package com.dorvitra.root.videolockapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;

public class del_fil extends AsyncTask<String,Void,Void> {
    private Context context;
    private static String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath() +"/VideoLock/";
    private String sel_fil = null;

    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public final int EXTERNAL_REQUEST = 138;

    public del_fil(Context context){
        this.context = context;
        // Runs when the task is created, before execute. On API 23 and up without write access, it
        // asks through the context, which must then be an AppCompatActivity.
        requestForPermission();
    }
    @Override
    protected Void doInBackground(String... names) {
        this.sel_fil = names[0];
        File file = new File(home_dir+this.sel_fil);
        // A name that does not exist in the folder is passed over without error, and only the
        // first name given is used.
        if(file.exists()){
            file.delete();
        }
        return null;
    }

    public boolean requestForPermission()
    {
        boolean ans = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (canAccessExternalSd())
            {
                ans =  true;
            }
            else
            {

                ans =  false;
                ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS,EXTERNAL_REQUEST);
            }
        }
        return ans;
    }
    public boolean canAccessExternalSd()
    {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }


    private boolean hasPermission(String perm)
    {
        return(ContextCompat.checkSelfPermission(this.context,perm)== PackageManager.PERMISSION_GRANTED);

    }
}
