/*
 * Database helper that records locked files. Its onCreate and onUpgrade do nothing, so a table
 * exists only after creat_TB builds one under a name the caller chooses. Each row holds an
 * autoincrement SIN key, a file name and an extension. Rows are inserted, looked up by file name,
 * or the row with SIN 1 is overwritten. The constructor requests storage permission, so the
 * context must be an Activity.
 */
package com.dorvitra.root.videolockapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class sqhelpr extends SQLiteOpenHelper  {
    private Context mycontext;


    public sqhelpr(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mycontext=context;
        requestForPermission();
    }
    private static final String DB_NAME="vplr_Innu";
    private static final int DB_VERSION=1;
    private static final String SIN="SIN";
    private static final String Key_filname="flnam";
    private static final String Key_filextn="flextn";
    private static final String crt_tbl="CREATE TABLE ";
    private static final String drof_if_exists="DROP TABLE IF EXISTS ";

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {

    }
    /**
     * Drops and rebuilds the table, losing every existing row; dropping also clears the table's
     * autoincrement counter, so the seed row ("filnam", "extn") gets SIN 1, the row that update_TB
     * targets.
     */
    public void creat_TB(SQLiteDatabase sqdb,String Tb_name){
    sqdb.execSQL(drof_if_exists+Tb_name);
    String crt_tb_cmd=crt_tbl+Tb_name+"("+SIN+" INTEGER PRIMARY KEY AUTOINCREMENT,"+Key_filname+" TEXT ,"+Key_filextn+" TEXT )";
    sqdb.execSQL(crt_tb_cmd);
    insert_intoTB(sqdb,Tb_name,"filnam","extn");
    }
    public void insert_intoTB(SQLiteDatabase sqdb, String Tb_name, String filnam, String filextn){
        ContentValues contentValues=new ContentValues();
        contentValues.put(Key_filname,filnam);
        contentValues.put(Key_filextn,filextn);
        // The row id returned by insert is discarded.
        sqdb.insert(Tb_name,null,contentValues);
    }
    public Cursor read_frmTB(SQLiteDatabase sqdb,String Tb_name,String fil_nam) {

        // The file name to match is bound as a parameter.
        String read_fun = "select * from " + Tb_name + " where " + Key_filname + "=?";

        // The caller owns the returned cursor and must close it; the table name is pasted into the
        // SQL text as given.
        return sqdb.rawQuery(read_fun, new String[]{fil_nam});
    }
    public void update_TB(SQLiteDatabase sqdb,String Tb_name,String filnam,String filextn){
        ContentValues contentValues=new ContentValues();
        contentValues.put(Key_filname,filnam);
        contentValues.put(Key_filextn,filextn);
          // Only the row whose SIN is 1 changes; all other rows keep their values.
          sqdb.update(Tb_name,contentValues,SIN+"=?",new String[]{"1"});
    }
    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public final int EXTERNAL_REQUEST = 138;

    public boolean requestForPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessExternalSd()) {
                result = false;
                ((Activity)mycontext).requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            }
        }

        return result;
    }
    public boolean canAccessExternalSd() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(mycontext, perm)==PackageManager.PERMISSION_GRANTED);
    }
}
