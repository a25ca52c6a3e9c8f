/*
 * Shows a fixed row of five app links, each an icon with a caption, and opens a link when its icon
 * is tapped. The three parallel arrays are read by position, so the name, link and icon at the
 * same index form one entry. RecyclerView asks for holders through onCreateViewHolder, which
 * delegates to createAppViewHolder, and then fills them through onBindViewHolder, which delegates
 * to bindView.
 */
package com.talsanor.videocropmaster.adapter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsanor.videocropmaster.R;

public class AppsAdapter extends RecyclerView.Adapter{
    private Context context;
    private int textColor;
    private LayoutInflater inflater;
    private DisplayMetrics displayMetrics;
    /**
     * These arrays must keep the same length and order as appIcons, because getItemCount uses only
     * appIcons and bindView indexes all three with the same position.
     */
    private String[] appNames = {"More Apps", "Pencil Sketch", "Background Eraser", "Name On Birthday Cake","Name Ringtone Maker"};
    private String[] appUrls = {"market://search?q=pub:ExampleStudio&hl=en", "https://play.google.com/store/apps/details?id=com.examplestudio.pencil.sketch.master.pencilsketchmaster", "https://play.google.com/store/apps/details?id=com.examplestudio.backgrounderaser", "https://play.google.com/store/apps/details?id=com.examplestudio.nameonbirthdaycake","https://play.google.com/store/apps/details?id=com.examplestudio.my.caller.name.ringtone.maker.mycallernameringtonemaker"};
    private int[] appIcons = {R.mipmap.more_apps, R.mipmap.pencil_sketch, R.mipmap.background_eraser, R.mipmap.name_on_cake,R.mipmap.name_ringtone};

    /**
     * Screen metrics and the inflater are read once here, so every bind reuses the same width
     * instead of querying the resources again.
     */
    public AppsAdapter(Context context, int textColor) {
        this.context = context;
        this.textColor = textColor;
        this.inflater = LayoutInflater.from(context);
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.apps_list, null);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
        AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
        bindView(appViewHolder, position);
    }

    @Override
    public int getItemCount() {
        // Returns 5 here, one item per icon.
        return appIcons.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    /**
     * The listener captures position directly, which is stable only because the arrays are fixed
     * and never change after construction.
     */
    public void bindView(final AppViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.text.setText(appNames[position]);
        holder.text.setTextColor(textColor);
        holder.icon.setImageResource(appIcons[position]);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an ACTION_VIEW intent, so whichever installed app handles that URI scheme
                // opens the link.
                Uri uri = Uri.parse(appUrls[position]);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                // If no activity can handle the URI, the exception is swallowed and the tap does
                // nothing.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app on this device opens the link
                }
            }
        });

        // Icons are square and the caption matches their width, so about four and a half items fit
        // across the screen; for example, a 1080 px wide screen gives 1080 / 4.5 = 240 px.
        holder.icon.getLayoutParams().width = (int) (displayMetrics.widthPixels / 4.5F);
        holder.icon.getLayoutParams().height = (int) (displayMetrics.widthPixels / 4.5F);
        holder.text.getLayoutParams().width = (int) (displayMetrics.widthPixels / 4.5F);
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView text;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            text = (TextView) itemView.findViewById(R.id.app_text);
        }
    }
}
