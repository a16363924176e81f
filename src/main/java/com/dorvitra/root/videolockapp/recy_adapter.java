/*
 * Shows a list of files as rows with a lock icon, name, size and modification date, and chooses
 * what a tap does from the file's extension. A ".vsam" row starts decript_files on the tapped name
 * in "temp" mode while the wait dialog stays up. Any other row opens PlayerActivity for that file
 * and finishes the current activity. The last position is drawn as a progress row while
 * isLoadingAdded is true, and the constructor asks for storage permission, so the context must be
 * an Activity.
 */
package com.dorvitra.root.videolockapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class recy_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<File> flist;
    private Context context;
    /**
     * When true, the last position uses the LOADING progress layout instead of a file row.
     */
    private boolean isLoadingAdded = false;
    private Dialog pls_wait;
    /**
     * Made anew on each tap on a ".vsam" row, so decript_files gets only the tapped row's name.
     */
    private List<String> filopenlst=new ArrayList<>();
    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public final int EXTERNAL_REQUEST = 138;
    public recy_adapter( List<File> flist, Context context,Dialog pls_wait) {
        this.flist=flist;
        this.context=context;
        this.pls_wait=pls_wait;
        requestForPermission();
    }
    private static final int ITEM = 0;
    private static final int LOADING = 1;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType){
            case ITEM:
                viewHolder = getViewHolder(viewGroup, inflater);
                break;
            case LOADING:
                View v2 = inflater.inflate(R.layout.item_progress, viewGroup, false);
                viewHolder = new LoadingVH(v2);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        File file = flist.get(position);
        // Twelve-hour clock with an AM/PM marker, two-digit year and two spaces before the time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy  hh:mm:ss a");
        long longdate=file.lastModified();
        String indate=dateFormat.format(new Date(longdate));
        double bytes = file.length();
        // Sizes are truncated, not rounded: 1,572,864 bytes is 1536 KB, which reaches 1024, so the
        // row shows 1MB.
        double kilobyte = bytes / 1024;
        String siz = String.valueOf((int)kilobyte) + "KB";
        if (kilobyte >= 1024) {
            double mb = kilobyte / 1024;
            siz = String.valueOf((int)mb) + "MB";
        }
        String fulpath=file.getAbsolutePath();
        // The extension is everything after the last dot of the full path, so "a.b.vsam" gives
        // "vsam".
        int l_in_dot = fulpath.lastIndexOf(".");
        final String fil_extn=fulpath.substring(l_in_dot+1);
        String filnam=file.getName();
        int l_in_dt=file.getName().lastIndexOf(".");
        // Only the final extension is dropped from the shown name, so "a.b.vsam" displays as
        // "a.b".
        final String file_name= filnam.substring(0, l_in_dt);
        switch (getItemViewType(position)) {
            case ITEM:
                MovieVH movieVH = (MovieVH) holder;
                // Only the exact lowercase "vsam" extension gets the locked icon; every other
                // extension shows as unlocked.
                switch (fil_extn){
                    case "vsam": movieVH.vid_typ.setImageResource(R.drawable.ic_lock_black_24dp);
                        break;
                    default: movieVH.vid_typ.setImageResource(R.drawable.ic_lock_open_black_24dp);
                        break;
                }
                movieVH.fil_nam.setText(file_name);
                movieVH.txt_siz.setText(siz);
                movieVH.txt_dat.setText(indate);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pls_wait.show();
                        switch (fil_extn){
                            case "vsam":
                            // A fresh list is made on every tap, so the task receives only this
                            // row's name, passed without the ".vsam" extension.
                            filopenlst = new ArrayList<>();
                            filopenlst.add(file_name);
                            new decript_files(context, "temp", pls_wait).execute(filopenlst);
                                break;
                            default:
                                // The player gets the full file name and the "perm" play type; the
                                // dialog is dismissed before leaving because this activity
                                // finishes.
                                Intent intent = new Intent(context,PlayerActivity.class);
                                intent.putExtra("play_file",file_name+"."+fil_extn);
                                intent.putExtra("ply_typ","perm");
                                pls_wait.dismiss();
                                context.startActivity(intent);
                                ((Activity)context).finish();

                        }
                    }
                });

                break;
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (flist == null) ? 0 : flist.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Only the final position can be LOADING, and only while the flag is set.
        return (position == flist.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    protected class MovieVH extends RecyclerView.ViewHolder {
        private TextView fil_nam,txt_siz,txt_dat;
        private ImageView vid_typ;

        public MovieVH(View itemView) {
            super(itemView);

            vid_typ =itemView.findViewById(R.id.thmb_iv);
            fil_nam = itemView.findViewById(R.id.fil_nam);
            txt_siz=itemView.findViewById(R.id.size_tv);
            txt_dat=itemView.findViewById(R.id.date_tv);
        }
    }

    protected class LoadingVH extends RecyclerView.ViewHolder {

        public LoadingVH(View itemView) {
            super(itemView);

        }
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(R.layout.singl_recy, parent, false);
        viewHolder = new MovieVH(v1);
        return viewHolder;
    }

    /**
     * Returns at once: true if granted or below API 23; otherwise it starts the system request and
     * returns false.
     */
    public boolean requestForPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessExternalSd()) {
                result = false;
                ((Activity)context).requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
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
}
