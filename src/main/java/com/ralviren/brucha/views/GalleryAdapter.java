/*
 * Feeds gallery thumbnails into a RecyclerView. The adapter keeps a growing list of gallery items
 * and creates a bare ImageView for each holder. On each bind, the holder sizes that view to the
 * item's small width and height and loads the item's small image through Universal Image Loader.
 * Items arrive only through addAll, which appends without calling any notify method, so the caller
 * has to tell the RecyclerView about the change.
 */
package com.ralviren.brucha.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralviren.brucha.models.UserGallery;
import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryHolder> {

    private Context context;
    private List<UserGallery.GalleryItem> items;


    public GalleryAdapter(Context context){
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public GalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is a plain ImageView built in code, which is what lets GalleryHolder cast its
        // itemView back to ImageView.
        return new GalleryHolder(new ImageView(context));
    }

    @Override
    public void onBindViewHolder(GalleryHolder holder, int position) {
        UserGallery.GalleryItem item = items.get(position);
        holder.setImage(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addAll(List<UserGallery.GalleryItem> newItems){
        // Appends to the list; the list is never cleared or replaced, so repeated calls accumulate
        // items, duplicates included.
        items.addAll(newItems);
    }

    public static class GalleryHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public GalleryHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }

        public void setImage(UserGallery.GalleryItem item)
        {
            // Cancelling any pending load first keeps a recycled view from later showing an image
            // that was requested for an earlier item.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            // Sizes the view to the item's small width and height, so the space is reserved before
            // the image has loaded.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(item.small_width, item.small_height));
            // Loading and failure show the same placeholder; decoded images are kept in memory,
            // and each load waits 100 ms before it starts.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .showImageOnLoading(R.drawable.photo_loading)
                    .showImageOnFail(R.drawable.photo_loading)
                    .delayBeforeLoading(100)
                    .considerExifParams(true)
                    .build();
            ImageLoader.getInstance().displayImage(item.small, imageView, options);


        }
    }
}
