/*
 * Shows a list of locked file entries in a RecyclerView and keeps a running selection as rows are
 * tapped. Each row shows a lock icon, title, size, modification date and a checkbox. A tap flips
 * the entry's selected flag, moves the counter num_sels up or down, updates the count in the
 * TextView passed in, and adds or drops the title in titl_lst. Callers read getNum_sels and
 * getTitl_lst to learn what was picked. The adapter keeps the caller's list by reference, so
 * getFlist returns the same tiles whose flags the taps change.
 */
package com.dorvitra.root.videolockapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class unloc_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //region variable declaration
    private Context context;
    /**
     * When true, the last position is given the LOADING type and is shown as a progress row
     * instead of a file row.
     */
    private boolean isLoadingAdded = false;
    private List<unloc_tile> flist;
    private static final int LOADING = 1;
    private static final int ITEM = 0;
    private Dialog pls_wait;
    private TextView tv_selected;
    /**
     * Count of selected rows, raised and lowered by the click handler; setNum_sels overwrites it
     * without touching titl_lst or the tiles' flags.
     */
    private int num_sels;
    /**
     * Titles of the selected rows in tap order, read by callers through getTitl_lst.
     */
    private List<String> titl_lst = new ArrayList<>();
    //endregion

    public List<String>getTitl_lst(){
        return titl_lst;
    }

    public void setNum_sels(int num_sels) {
        this.num_sels = num_sels;
    }

    public int getNum_sels() {
        return num_sels;
    }

    public List<unloc_tile> getFlist() {
        return flist;
    }

    /**
     * Keeps the list, dialog and count view by reference, then runs the permission check. On API
     * 23 and later without write access, the context passed in must therefore be an Activity.
     */
    public unloc_adapter(List<unloc_tile> files, Context context, Dialog dial,TextView tv){
        flist = files;
        this.context = context;
        this.pls_wait = dial;
        this.tv_selected = tv;
        requestForPermission();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Stays null for any view type other than ITEM or LOADING; getItemViewType only returns
        // those two.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType){
            case ITEM:
                viewHolder = getViewHolder(viewGroup,inflater);
                break;

            case LOADING:
                View v2 = inflater.inflate(R.layout.item_progress,viewGroup,false);
                viewHolder = new LoadingVH(v2);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // The tile is read before the type check, so even a LOADING position must have a tile in
        // flist.
        final unloc_tile unloc_til = flist.get(position);
        final String file_name = unloc_til.getFile_title();
        String file_size = unloc_til.getFile_size();
        String lst_modified = unloc_til.getLst_modified();

        switch (getItemViewType(position)){
            case ITEM:
                MovieVH movieVH = (MovieVH) holder;
                movieVH.vid_typ.setImageResource(R.drawable.ic_lock_black_24dp);
                movieVH.fil_nam.setText(file_name);
                movieVH.txt_siz.setText(file_size);
                movieVH.txt_dat.setText(lst_modified);
                // Boolean.TRUE.equals treats a null flag as unchecked instead of failing on
                // unboxing.
                movieVH.box_check.setChecked(Boolean.TRUE.equals(unloc_til.getSel_checked()));
                // tapping the row toggles the item's selection
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is switched on as text, so a null flag gives "null", matches
                        // neither case and the tap does nothing. Example: with 2 rows selected,
                        // tapping an unchecked row sets num_sels to 3 and the label to "3  items".
                        switch(String.valueOf(unloc_til.getSel_checked())){
                            case "false":
                                unloc_til.setSel_checked(true);
                                ((MovieVH)holder).box_check.setChecked(true);
                                num_sels++;
                                tv_selected.setText(num_sels+"  items");
                                titl_lst.add(file_name);
                                break;

                            case "true":

                                unloc_til.setSel_checked(false);
                                ((MovieVH)holder).box_check.setChecked(false);
                                num_sels--;
                                tv_selected.setText(num_sels+"  items");
                                // List.remove(Object) drops only the first equal title, so one
                                // entry goes per deselection even when two files share a title.
                                titl_lst.remove(file_name);
                                break;

                        }
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing instead of failing.
        return (flist == null) ? 0 : flist.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 10 tiles and isLoadingAdded true, position 9 is LOADING and positions 0 to
        // 8 are ITEM.
        return (position == flist.size()-1 && isLoadingAdded) ? LOADING : ITEM;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(R.layout.singl_unloc, parent, false);
        viewHolder = new MovieVH(v1);
        return viewHolder;
    }

    /**
     * Holds the item_progress row, which has no child views to bind.
     */
    protected class LoadingVH extends RecyclerView.ViewHolder {

        public LoadingVH(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not search the layout
     * again for each item.
     */
    protected class MovieVH extends RecyclerView.ViewHolder{

        private ImageView vid_typ ;
        private TextView fil_nam;
        private TextView txt_siz;
        private TextView txt_dat;
        private CheckBox box_check;

        public MovieVH(View itemView) {
            super(itemView);
            vid_typ = itemView.findViewById(R.id.thmb_iv);
            fil_nam = itemView.findViewById(R.id.fil_nam);
            txt_siz = itemView.findViewById(R.id.size_tv);
            txt_dat = itemView.findViewById(R.id.date_tv);
            box_check = itemView.findViewById(R.id.chk_box);
        }
    }



    //region permissions

    public final int EXTERNAL_REQUEST = 138;
    /**
     * Both storage permissions are requested together, although the granted check looks only at
     * write access.
     */
    public final String[] EXTERNAL_PERMS={
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE
    };

    /**
     * Returns true below API 23 or when write access is already granted. Otherwise it starts the
     * system request and returns false at once, because the answer arrives later through the
     * Activity's permission result callback with request code EXTERNAL_REQUEST. The cast throws
     * ClassCastException if the context is not an Activity.
     */
    public boolean requestForPermission() {
        boolean hasExternalSdReadAccess = true;

        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && !canAccessExternalSd()) {
            hasExternalSdReadAccess = false;

            Activity compactActivity = (Activity)context;
            compactActivity.requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
        }

        return hasExternalSdReadAccess;
    }

    public boolean canAccessExternalSd() {
        return(hasPermission(WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {

        // Any result other than PERMISSION_GRANTED, such as denied, counts as no access.
        return(PackageManager.PERMISSION_GRANTED== ContextCompat.checkSelfPermission(context, perm));
    }

    //endregion permissions
}
