/*
 * Shows saved media files as a grid of tiles, each with a Glide-loaded image and preview, share
 * and delete controls. Taps are forwarded by position straight to the owning
 * SavedImagesGalleryActivity, which decides what each action does. The holder sizes every tile
 * from the screen width when it is created, so binding only loads the image and attaches
 * listeners.
 */
package com.talsanor.videocropmaster.adapter;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talsanor.videocropmaster.R;
import com.talsanor.videocropmaster.activity.SavedImagesGalleryActivity;
import com.talsanor.videocropmaster.custom.VideoItem;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list by reference, so the activity must call the adapter's notify methods
     * after adding or removing entries, or positions and counts drift apart.
     */
    private final ArrayList<VideoItem> items;
    private SavedImagesGalleryActivity activity;

    /**
     * Declares the three tile actions; the bind code calls same-named methods on the activity
     * directly rather than through this interface.
     */
    public interface ItemActionListener {
        void onImageClick(int position);

        void onDeleteClick(int position);

        void onShareClick(int position);
    }

    public GalleryAdapter(SavedImagesGalleryActivity activity, ArrayList<VideoItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_item1, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {

        GalleryViewHolder holder = (GalleryViewHolder) viewHolder;
        // Glide loads the file path asynchronously and is tied to the activity's lifecycle, so
        // loads stop when the activity is destroyed.
        Glide.with(activity).load(items.get(position).getFilePath()).into(holder.image);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap first sets a content description that includes the position, then
                // passes that same captured position to the activity.
                holder.image.setContentDescription("Saved Image " + position);
                activity.onImageClick(position);
            }
        });

        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.image.setContentDescription("Saved Image Delete" + position);
                // The delete handler receives the position captured at bind time; after a removal,
                // other tiles keep their old positions until they are rebound.
                activity.onDeleteClick(position);
            }
        });

        holder.shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.image.setContentDescription("Saved Image Share" + position);
                activity.onShareClick(position);
            }
        });
    }

    /**
     * Returning the position makes every item its own view type, so a holder is never reused for a
     * different position and each tile gets a fresh holder.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Counts the shared list at call time, so it reflects whatever the activity has put into
        // it.
        return items.size();
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        private final String TAG = GalleryViewHolder.class.getSimpleName();
        TextView previewText, deleteText, shareText;
        LinearLayout contentLayout;
        LinearLayout shareDeleteLayout;
        ImageView image;

        /**
         * Sizing happens once per holder, which is enough because holders are never reused across
         * positions.
         */
        public GalleryViewHolder(View itemView) {
            super(itemView);
            previewText = (TextView) itemView.findViewById(R.id.preview);
            deleteText = (TextView) itemView.findViewById(R.id.delete);
            shareText = (TextView) itemView.findViewById(R.id.share);
            image = (ImageView) itemView.findViewById(R.id.imageView1);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.hello);
            shareDeleteLayout = (LinearLayout) itemView.findViewById(R.id.share_delete);
            // Resizing runs only when the layout contains the content container; the share/delete
            // row and preview label are then expected to exist too.
            if(contentLayout!=null){
                ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                // The tile is a square half the screen width, so two tiles fit per row; for
                // example, 1080 px gives a 540 × 540 tile.
                layoutParams.width = displayMetrics.widthPixels / 2;
                layoutParams.height = displayMetrics.widthPixels / 2;
                contentLayout.setLayoutParams(layoutParams);
                // The share/delete row spans the tile and is one third of its height, and the
                // preview label is one fifth; a 540 px tile gives a 180 px row and a 108 px label.
                shareDeleteLayout.getLayoutParams().width = layoutParams.width;
                shareDeleteLayout.getLayoutParams().height = (layoutParams.height / 3);
                previewText.getLayoutParams().width = layoutParams.width ;
                previewText.getLayoutParams().height = (layoutParams.height  / 5);

            }
        }
    }


}
