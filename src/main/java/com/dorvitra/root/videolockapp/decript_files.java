/*
 * Decrypts locked .vsam files from the VideoLock folder off the main thread and shows progress in
 * a shared wait dialog. The constructor runs on the UI thread, finds the dialog's text views and
 * hooks up its cancel button. doInBackground then builds a Crypto from a 256-bit key held in
 * shared preferences and dispatches on decp_typ. In "temp" mode one file is decrypted to a temp_
 * copy and played in PlayerActivity. In "perm" mode each selected file is decrypted in turn, its
 * locked copy is deleted through del_fil, the result goes to the media scanner, and HomeActivity
 * opens. Each file's original extension is read from a SQLite table through sqhelpr.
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class decript_files extends AsyncTask<List<String>, Integer, Void> {
    private Context context;
    private static String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoLock/";
    private int cur_fil_no = 0;
    private int tot_fil_no = 0;
    private Dialog pls_wait;
    private TextView file_nums_tv, prog_tv, dcrpt_fil_tv;
    private Button dilog_cncld;
    private String decp_typ;
    /**
     * Per-file progress counters: prog_step counts the chunks read, and max_step is the chunk
     * count expected from the locked file's size. dcrpt_file resets both at its start.
     */
    private int prog_step = 0, max_step = 0;
    private long asset_size = 0;
    /**
     * Chunk size in bytes for each read, and also the divisor in cal_max_step.
     */
    private long byt_siz = 40960;
    private KeyChain keyChain;
    private Crypto crypto;
    private Handler handler;
    /**
     * Holds the result of the latest free-space check; perm_proc reads it after its loop.
     */
    private boolean has_fre_spc;
    private AssetFileDescriptor assetFileDescriptor;
    private List<String> nam_lst = new ArrayList<>();
    /**
     * Set by the dialog's cancel button on the UI thread, and read by perm_proc between files.
     */
    private boolean plswait_cncld = false;

    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public final int EXTERNAL_REQUEST = 138;

    /**
     * pls_wait must already hold the layout with these ids, as UnlockActivity sets it up, or these
     * lookups return null.
     */
    public decript_files(Context context, String decp_typ, Dialog pls_wait) {
        this.context = context;
        this.pls_wait = pls_wait;
        this.decp_typ = decp_typ;
        this.file_nums_tv = this.pls_wait.findViewById(R.id.tv_filnums);
        this.prog_tv = this.pls_wait.findViewById(R.id.tv_wait);
        this.dcrpt_fil_tv = this.pls_wait.findViewById(R.id.tv_lockinf_fil);
        this.dilog_cncld = this.pls_wait.findViewById(R.id.cncl_btn);
        this.dilog_cncld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plswait_cncld = true;
            }
        });

        // Any other type leaves the label unchanged, and proc_sel_lst then does nothing.
        switch (decp_typ) {
            case "perm":
                this.dcrpt_fil_tv.setText("unlocking files");
                break;
            case "temp":
                this.dcrpt_fil_tv.setText("opening file");
                break;
        }
        handler = new Handler(this.context.getMainLooper());
    }

    /**
     * Streams sor_fil through crypto into des_fil and publishes progress after each read.
     * Returns false when it fails, for example when the MAC does not match; the partial des_fil
     * is then deleted and sor_fil is left in place.
     */
    private boolean dcrpt_file(String sor_fil, String des_fil, int cur_no, int tot_no) {
        prog_step = 0;
        max_step = 0;
        Uri uri = Uri.fromFile(new File(sor_fil));
        try {
            // The file is opened here only to learn its length for the progress steps. That length
            // is the locked file's size, not the decrypted one's.
            assetFileDescriptor = this.context.getContentResolver().openAssetFileDescriptor(uri, "r");
            asset_size = assetFileDescriptor.getLength();
            assetFileDescriptor.close();
            cal_max_step();
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(des_fil));

//            get decoded bytes stream of the encoded file
            FileInputStream fileInputStream = new FileInputStream(sor_fil);
            // Reading from this stream yields the decrypted bytes that are copied to des_fil
            // below.
            InputStream inputStream = crypto.getMacInputStream(fileInputStream, Entity.create("vplayer_entty_id"));

            byte[] buffer = new byte[(int) byt_siz];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                prog_step++;

                // A read may return less than a full chunk, so this value can exceed 100.
                // onProgressUpdate caps it.
                float per = (prog_step / (float) max_step) * 100;
                publishProgress(cur_no, tot_no, (int) per);
            }

            inputStream.close();
            fileInputStream.close();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        new File(des_fil).delete();
        post_toast("something went wrong");
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // values holds the file number, the file count and the percent, so 2, 5, 40 shows "2/5"
        // and "40%". This runs on the UI thread, so the views can be set directly.
        if (values[2] > 100) {
            values[2] = 100;
        }

        this.file_nums_tv.setText(values[0] + "/" + values[1]);
        this.prog_tv.setText(values[2] + "%");

    }

    private void cal_max_step() {
        // Rounds up. A 100000-byte file gives 100000 / 40960 = 2 full chunks with 18080 bytes left
        // over, so max_step is 3. A zero-length file leaves max_step at 0.
        max_step = (int) (asset_size / byt_siz);
        long re_mainder = asset_size % byt_siz;
        if (re_mainder != 0) {
            max_step++;
        }
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread after doInBackground returns by any path, including the early
        // return when crypto is unavailable.
        if (pls_wait.isShowing()) {
            pls_wait.dismiss();
        }

    }

    @Override
    protected Void doInBackground(List<String>... lists) {

        // Only the first list passed to execute is used.
        nam_lst = lists[0];

        requestForPermission();


        // The key chain keeps its 256-bit key in shared preferences, and Crypto uses that key for
        // every file in this task.
        keyChain = new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
        // Without crypto support, no file is touched; onPostExecute still dismisses the dialog.
        if (!crypto.isAvailable()) {
            return null;
        }
        proc_sel_lst(nam_lst);
        return null;
    }

    private void proc_sel_lst(List<String> nam_lst) {
        switch (decp_typ) {
            case "temp":
                // Temp mode opens a single file, so only the first name counts.
                temp_proc(nam_lst.get(0));
                break;
            case "perm":
                perm_proc(nam_lst);
                break;
        }
    }

    private void temp_proc(String nam) {

        String orgin_extn = get_extn(nam);
        // A name with no recorded extension is treated as invalid, and nothing is decrypted.
        if (orgin_extn != null && !orgin_extn.isEmpty()) {

            if (check_free_space(Uri.fromFile(new File(home_dir + nam + ".vsam")))) {
                // Decrypts to temp_<name>.<ext> beside the locked file and leaves the .vsam in
                // place; "clip" with "mp4" gives temp_clip.mp4.
                if (!dcrpt_file(home_dir + nam + ".vsam", home_dir + "temp_" + nam + "." + orgin_extn, 1, 1)) {
                    pls_wait.dismiss();
                    return;
                }
                Intent intent = new Intent(context, PlayerActivity.class);
                // PlayerActivity gets the name relative to the folder, and ply_typ marks the file
                // as a temporary copy.
                intent.putExtra("play_file", "temp_" + nam + "." + orgin_extn);
                intent.putExtra("ply_typ", "temp");
                context.startActivity(intent);
                pls_wait.dismiss();
                ((Activity) context).finish();
            } else {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pls_wait.isShowing()) {
                            pls_wait.dismiss();
                        }
                        dialog_freespace();
                    }
                });

            }
        } else {
            pls_wait.dismiss();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "invalid file", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void perm_proc(List<String> nam_lst) {

        int sel_lst_sz = nam_lst.size();
        // Files are handled one at a time; i + 1 and the list size feed the "n/total" label.
        for (int i = 0; i < sel_lst_sz; i++) {
            String file = nam_lst.get(i);
            String orgin_extn = get_extn(file);
            if (orgin_extn != null && !orgin_extn.isEmpty()) {
                has_fre_spc = check_free_space(Uri.fromFile(new File(home_dir + file + ".vsam")));
                if (has_fre_spc) {
                    // Cancellation is seen only here, after the space check and before the next
                    // file starts. Home then opens once, below the loop.
                    if (plswait_cncld) {
                        if (pls_wait.isShowing()) {
                            pls_wait.dismiss();
                        }
                        break;
                    }
                    // A file that failed to unlock keeps its locked copy.
                    if (!dcrpt_file(home_dir + file + ".vsam", home_dir + file + "." + orgin_extn, i + 1, sel_lst_sz))
                        continue;
                    // Removes the locked copy once dcrpt_file has succeeded.
                    new del_fil(context).execute(file + ".vsam");
                    // Makes the restored video visible to other apps. The MIME type is built from
                    // the extension, so "mp4" gives video/mp4.
                    MediaScannerConnection.scanFile(context, new String[]{home_dir + file + "." + orgin_extn}, new String[]{"video/" + orgin_extn}, null);

                } else {

                    // When space runs out, the dialog is posted to the UI thread and the remaining
                    // files are not tried.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pls_wait.isShowing()) {
                                pls_wait.dismiss();
                            }
                            dialog_freespace();
                        }
                    });

                    break;
                }
            } else {
                // A name with no recorded extension gets a toast and is skipped, and the loop
                // moves on to the next file.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "invalid file", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }

        // This is true only when the last checked file had room, as after a cancel. When space ran
        // out, the dialog's OK button closes the activity instead.
        if (has_fre_spc) {
            Intent intent = new Intent(context, HomeActivity.class);
            context.startActivity(intent);
            if (pls_wait.isShowing()) {
                pls_wait.dismiss();
            }
            ((Activity) context).finish();
        }
    }

    /**
     * Passes when available bytes are at least twice the file size; a 50 MB file needs 100 MB
     * free. If the file cannot be opened, the required size stays 0 and the check passes. This
     * runs on the background thread, so the toasts are posted.
     */
    private boolean check_free_space(Uri uri_obj) {
        boolean ans = true;

        // Measures free space on the external storage volume that holds the VideoLock folder.
        StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long avbl_bytes = statfs.getAvailableBytes();
        long extr_sz = 0;
        try {
            AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri_obj, "r");
            extr_sz = assetFileDescriptor.getLength() * 2;
            assetFileDescriptor.close();
        } catch (FileNotFoundException e) {
            post_toast("File not found");
        } catch (IOException e) {
            post_toast("something went wrong");
        }

        if (extr_sz > avbl_bytes) {
            ans = false;
        }
        return ans;
    }

    private void post_toast(final String msg) {
        // A toast needs a looper thread, so the message is posted to the main thread; this lets
        // the background steps report errors.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void dialog_freespace() {
        // Must run on the UI thread; both callers post it through handler.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle("Storage is full !");

        alertDialog.setMessage("Free up some space");


        // OK closes the hosting activity, and setCanceledOnTouchOutside(false) below keeps a tap
        // outside from dismissing the dialog.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) context).finish();
            }
        });
        AlertDialog alert_dilog = alertDialog.create();
        alert_dilog.setCanceledOnTouchOutside(false);
        alert_dilog.show();
        // getButton returns the button only after show, so the colour is set last.
        alert_dilog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));

    }

    private String get_extn(String nam) {
        String orgin_extn = null;
        // The database is opened and closed on every call, which means once per file.
        sqhelpr sqhelpr = new sqhelpr(context, context.getString(R.string.database_name), null, 1);
        SQLiteDatabase sqLiteDatabase = sqhelpr.getWritableDatabase();
        Cursor cursor = sqhelpr.read_frmTB(sqLiteDatabase, context.getString(R.string.table_name), nam);
        // If several rows match, the last one wins; if none match, null is returned.
        while (cursor.moveToNext()) {
            orgin_extn = cursor.getString(2);//gets the extension
        }
        cursor.close();
        sqhelpr.close();
        return orgin_extn;
    }

    /**
     * The same check as in UnlockActivity, but the request goes through the context, which must be
     * an AppCompatActivity whenever permission is missing.
     */
    public boolean requestForPermission() {
        boolean ans = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (canAccessExternalSd()) {
                ans = true;
            } else {

                ans = false;
                ((AppCompatActivity) context).requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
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
}
