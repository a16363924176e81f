/*
 * Locks each content URI in a list on a background thread. For each one it checks that external
 * storage has room and builds a timestamped name. It then streams the source in 40 KB chunks
 * through a Conceal MAC output stream into a ".vsam" file under the VideoLock folder, and records
 * the name and extension in the database. Progress reaches two text views on the wait dialog
 * through publishProgress, while toasts, the storage-full alert and dialog dismissal are posted to
 * a main-looper Handler. The cancel button sets a flag that is checked before each file, and
 * unless storage ran short, HomeActivity replaces the calling activity at the end.
 */
package com.dorvitra.root.videolockapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class encript_fls extends AsyncTask<List<String>, Integer, Void> {
    private KeyChain keyChain;
    private Crypto crypto;
    private Dialog pls_wait;
    private Context context;
    /**
     * cur_fil_no is never reset, so one task instance numbers its files 1 to N a single time.
     */
    private int cur_fil_no=0,tot_fil_no=0;
    /**
     * prog_step counts chunks written for the current file and max_step is the expected chunk
     * count; encpt resets both for every file.
     */
    private int prog_step=0,max_step=0;
    private long asset_size=0;
/**
 * Chunk size of 40,960 bytes, used both as the read buffer length and as the divisor in
 * cal_max_step.
 */
private long byt_siz=4*10*1024;
    private List<String> uri_lst=new ArrayList<>();
    /**
     * Set by the cancel button on the main thread and read by the loop only between files, so a
     * file already being written runs to its end.
     */
    private boolean dilog_canceled;
    private TextView file_nums_tv,prog_tv;
    private Button dilog_cancl;
private AssetFileDescriptor assetFileDescriptor;
/**
 * Output folder at the external storage root; nothing here creates it, so if it is absent
 * FileOutputStream throws FileNotFoundException and encpt treats the file as failed.
 */
private static String home_dir= Environment.getExternalStorageDirectory().getAbsolutePath()+"/VideoLock/";
/**
 * Bound to the context's main looper so steps running in doInBackground can hand UI work such as
 * toasts and dialogs to the main thread.
 */
private Handler handler;

    public encript_fls(Dialog pls_wait, Context context) {
        this.pls_wait=pls_wait;
        this.context=context;
        file_nums_tv=pls_wait.findViewById(R.id.tv_filnums);
        prog_tv=pls_wait.findViewById(R.id.tv_wait);
        dilog_cancl=pls_wait.findViewById(R.id.cncl_btn);
         handler = new Handler(this.context.getMainLooper());
        dilog_cancl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dilog_canceled=true;
            }
        });
    }
    /**
     * Ceiling of asset_size over byt_siz: a 100,000-byte source holds 2 full 40,960-byte chunks
     * plus a remainder, so max_step is 3.
     */
    private void cal_max_step(){
        max_step=(int)(asset_size/byt_siz);
        if (asset_size%byt_siz!=0)
            max_step++;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Values arrive as current file number, total files and percent; read can return fewer
        // bytes than the buffer, so more chunks than max_step can occur and the percent is capped
        // here.
        if (values[2]>100)
            values[2]=100;
        file_nums_tv.setText(values[0]+"/"+values[1]);
        prog_tv.setText(values[2]+"%");
      }

    @Override
    protected Void doInBackground(List<String>... lists) {
        // Only the first list passed to execute is used.
        uri_lst=lists[0];

        // The permission prompt is started without waiting for the user's answer, and its result
        // is not used.
        requestForPermission();
        keyChain = new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
        // If Conceal cannot start, the task ends with nothing written and onPostExecute only
        // dismisses the dialog.
        if (!crypto.isAvailable()) {
            return null;
        }
        proc_sel_lst(uri_lst);
        return null;
    }
    private void proc_sel_lst(List<String> my_lst){
        // Stays true for an empty list or after a cancel, so both of those paths still open
        // HomeActivity.
        boolean all_ok = true;
        for (String sel_uri : my_lst) {
            all_ok=check_free_space(Uri.parse(sel_uri));
            if (!all_ok){
                // The alert must be built on the main thread; with all_ok false the final
                // navigation is skipped, and the alert's OK button finishes the activity instead.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pls_wait.isShowing()) pls_wait.dismiss();
                        dialog_freespace();
                    }
                });
                break;
            }
            if (!dilog_canceled) {
                String[] nam_sp = get_filenam(Uri.parse(sel_uri));
                String file_name = nam_sp[0];
                String file_extn = nam_sp[1];
                String final_file_nm = home_dir + file_name + ".vsam";
                Uri inpt_uri = Uri.parse(sel_uri);
                // Pre-increment makes the first file show as 1/N.
                // The stored name is the stamped name without ".vsam", paired with the source
                // extension. A file that failed to lock is not recorded.
                if (encpt(inpt_uri, final_file_nm,  ++cur_fil_no,my_lst.size()))
                    write_tb(file_name, file_extn);
            } else {
                if (pls_wait.isShowing()) pls_wait.dismiss();
                break;
            }
        }
        if (all_ok){
            if (pls_wait.isShowing()) pls_wait.dismiss();
            Intent mainactivity = new Intent(context, HomeActivity.class);
            context.startActivity(mainactivity);
            ((Activity) context).finish();
        }

    }
    // The encrypted copy needs room for twice the source size
    private boolean check_free_space(Uri inpt_uri){
        boolean output=true;
        long file_sz = 0L;
        // Free space is measured on the external storage root, the volume that holds home_dir.
        StatFs fileStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availble_sp =  fileStat.getAvailableBytes();
        try {
            AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(inpt_uri, "r");
            long i_file_size = assetFileDescriptor.getLength();
            // A 500 MB source needs 1000 MB free. If opening fails, file_sz stays 0 and the check
            // passes. This runs on the background thread, so the toasts are posted.
            file_sz = i_file_size * 2L;
            assetFileDescriptor.close();
        } catch (FileNotFoundException e) {
            post_toast("File not found");
        } catch (IOException e) {
            post_toast("something went wrong");
        }
        if (file_sz> availble_sp){
            output=false;
        }
        return  output;
    }
    /**
     * Lets code on the background thread show a toast by posting it to the main looper.
     */
    private void post_toast(final String msg){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
    private void dialog_freespace(){
        AlertDialog.Builder adObj=new AlertDialog.Builder(context);
        adObj.setTitle("Storage is full !");
        adObj.setMessage("Free up some space");
        adObj.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((Activity) context).finish();
            }
        });
        AlertDialog ad=adObj.create();

        ad.setCanceledOnTouchOutside(false);
        ad.show();
        // getButton returns null until the dialog has been shown, so the black text colour is
        // applied after show.
        Button dilog_def_btn=ad.getButton(DialogInterface.BUTTON_POSITIVE);
        dilog_def_btn.setTextColor(Color.parseColor("#000000"));
    }
    private void write_tb(String file_name, String file_extn){
        // Constructing sqhelpr re-runs its permission check; because its onCreate makes no table,
        // this insert depends on the table named by R.string.table_name already existing.
        sqhelpr sqhelpr1 = new sqhelpr(context, context.getResources().getString(R.string.database_name), null, 1);
        SQLiteDatabase sqLiteDatabase = sqhelpr1.getWritableDatabase();
        sqhelpr1.insert_intoTB(sqLiteDatabase, context.getString(R.string.table_name), file_name, file_extn);
        sqhelpr1.close();
    }
    /**
     * Returns false when the file could not be locked; its partial output is then deleted.
     */
    private boolean encpt(Uri fulpath, String out_file, int crr_fl_n, int fil_num_mx){
        // Reset for every file so each file's percent starts from zero.
        prog_step=0;max_step=0;
        try {

            // The descriptor is opened only to read the length for the step count and is closed at
            // once; the data is read through a separate stream.
            assetFileDescriptor=context.getContentResolver().openAssetFileDescriptor(fulpath,"r");
            asset_size=assetFileDescriptor.getLength();
            assetFileDescriptor.close();
            cal_max_step();
            InputStream inputStream = context.getContentResolver().openInputStream(fulpath);
            OutputStream fileStream = new BufferedOutputStream(new FileOutputStream(out_file));
            // Output is wrapped in Conceal's MAC stream, keyed by the shared-preferences key
            // chain, with the same fixed entity name for every file.
            OutputStream outputStream = crypto.getMacOutputStream(fileStream, Entity.create("vplayer_entty_id"));

            byte[] buffer = new byte[(int)byt_siz];
            for (int length = 0; (length = inputStream.read(buffer)) != -1; ) {
                outputStream.write(buffer, 0, length);
                prog_step+=1;
                // Percent after each chunk: with max_step 3, the three chunks report 33, 66 and
                // 100.
                float percentage = ((float)prog_step/(float)max_step)*100;
                int prog=(int)percentage;
                publishProgress(crr_fl_n,fil_num_mx,prog);
            }
            inputStream.close();
            // The MAC stream is flushed and closed before the file stream beneath it, so
            // everything it writes reaches the buffer first.
            outputStream.flush();
            outputStream.close();
            fileStream.flush();
            fileStream.close();
            return true;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (KeyChainException e2) {
            e2.printStackTrace();
        } catch (CryptoInitializationException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        }
        // Every caught failure ends here: the partial output is removed, and returning false keeps
        // write_tb from recording the file.
        new File(out_file).delete();
        post_toast("something went wrong");
        return false;
    }
    /**
     * Returns {stamped name, extension}. Content URIs use DISPLAY_NAME, other URIs the last path
     * segment. A stem longer than 15 chars is cut to 14, then "_" and the current millis are
     * appended. A name without a dot is kept whole and takes its extension from the URI's MIME
     * type.
     */
    private String[] get_filenam(Uri inpt_uri){

        String result = null;
        // Content URIs ask the provider for a display name; a missing row or null column leaves
        // result null, and the path fallback below is used.
        if (inpt_uri.getScheme().equals("content"))
        {
            Cursor cr = context.getContentResolver().query(inpt_uri,null,null,null,null);
            if (cr != null && cr.moveToFirst())
            {
                result = cr.getString(cr.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            if (cr != null)
                cr.close();
        }
        if (result == null)
        {
            result = inpt_uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
            {
                result = result.substring(cut +1);
            }
        }
        int last_in_dot=result.lastIndexOf(".");
        // With "clip.mp4" the extension is "mp4" and the stem "clip"; with "clip" the whole name
        // is the stem and the extension comes from the provider's MIME type.
        String file_extn=last_in_dot==-1
                ? MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(inpt_uri))
                : result.substring(last_in_dot+1);
        if (last_in_dot!=-1)
            result = result.substring(0, last_in_dot);
        String file_name=result;
        String file_name_shrt;
        // A 24-char stem such as "holiday_in_the_mountains" becomes "holiday_in_the" followed by
        // "_" and the millis, while a stem of exactly 15 chars is kept whole.
        if (file_name.length() > 15)
            file_name_shrt = file_name.substring(0, 14);
        else
            file_name_shrt = file_name;
        // The millisecond stamp keeps two sources with the same stem from getting the same output
        // name.
        long ti = new Date().getTime();
        String final_file_nm = file_name_shrt + "_" + String.valueOf(ti);

        return new String[]{final_file_nm,file_extn};
    }
    /**
     * Both permissions are requested, but canAccessExternalSd checks only the write one.
     */
    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Request code handed to requestPermissions; the user's answer comes back to the activity's
     * onRequestPermissionsResult under this code.
     */
    public final int EXTERNAL_REQUEST = 138;

    /**
     * Returns true when already granted or below API 23; otherwise it starts the system prompt and
     * returns false at once. The cast requires the context to be an AppCompatActivity.
     */
    public boolean requestForPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessExternalSd()) {
                result = false;
                ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            }
        }

        return result;
    }
    public boolean canAccessExternalSd() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(context, perm)==PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Covers the early return when crypto is unavailable; on the normal path proc_sel_lst has
        // usually dismissed the dialog already.
        if (pls_wait.isShowing()) pls_wait.dismiss();
    }
}
