/*
 * Shows local media files in a RecyclerView and lets the user select up to a fixed number of them.
 * Selection is tracked twice, in each item's isChecked flag and in selectedItems, and each click
 * handler updates both. Selection changes are sent as non-empty payloads, so the payload overload
 * of onBindViewHolder only refreshes checkboxes instead of reloading images. Subclasses supply the
 * item layout.
 */
package com.midavel.android.posting_form;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.googlecode.totallylazy.Lists;

import java.util.ArrayList;
import java.util.List;

public abstract class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    /**
     * These are the displayed items, replaced only through setItems.
     */
    private final List<GalleryItem> items = new ArrayList<>();
    /**
     * The items are kept in the order they were selected; it is the same list that
     * getSelectedItems hands out.
     */
    private final List<GalleryItem> selectedItems = new ArrayList<>();
    private final int selectedLimit;
    private final Activity activity;

    public GalleryAdapter(Activity activity, int selectedLimit) {
        this.activity = activity;
        // A limit of zero or less becomes 0. isMaximumSelected is then true from the start, every
        // checkbox is hidden, and a tap never selects anything.
        this.selectedLimit = selectedLimit <= 0 ? 0 : selectedLimit;
    }

    public void setItems(final List<GalleryItem> items) {
        // The list is changed on the UI thread, so callers may pass results from a background
        // loader. The elements are copied into this adapter's own list.
        activity.runOnUiThread(() -> {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        });
    }

    @LayoutRes
    protected abstract int getItemLayoutId();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(getItemLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final GalleryItem item = items.get(position);
        // The cell's layout height is used as a square resize target, so the image is decoded at
        // about cell size instead of at full resolution.
        final int imageSize = holder.itemView.getLayoutParams().height;

        final PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(item.file))
                        .setResizeOptions(new ResizeOptions(imageSize, imageSize)).build())
                .setOldController(holder.draweeView.getController());
        holder.draweeView.setController(controller.build());
        holder.checkBox.setChecked(item.isChecked);
        // Once the limit is reached, unchecked cells hide their checkbox so that no further choice
        // is offered; checked cells keep theirs so they can be cleared.
        holder.checkBox.setVisibility(isMaximumSelected() && !item.isChecked ? View.INVISIBLE : View.VISIBLE);
        holder.videoDurationView.setText(item.videoDuration);
        holder.videoInfoView.setVisibility(item.isVideo ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(view -> {
            // At the limit, tapping a checked item frees a slot, so every cell is rebound to show
            // the hidden checkboxes again. With a limit of 1, tapping another item moves the
            // single selection to it. With larger limits, tapping an unchecked item does nothing.
            if (isMaximumSelected()) {
                if (holder.checkBox.isChecked()) {
                    item.isChecked = false;
                    selectedItems.remove(item);
                    notifyItemRangeChanged(0, items.size(), Lists.list(true));
                } else if (selectedLimit == 1) {
                    //set new item as selected
                    final GalleryItem selectedItem = selectedItems.get(0);
                    selectedItem.isChecked = false;
                    notifyItemChanged(items.indexOf(selectedItem), Lists.list(true));

                    item.isChecked = true;
                    selectedItems.set(0, item);
                    notifyItemChanged(position, Lists.list(true));
                }
            } else {
                item.isChecked = !item.isChecked;

                if (item.isChecked)
                    selectedItems.add(item);
                else
                    selectedItems.remove(item);

                // Reaching the limit hides the checkboxes of every other cell, so all cells are
                // rebound. Below the limit only this cell changes; with a limit of 3, for example,
                // the third selection triggers a full rebind.
                if (isMaximumSelected())
                    notifyItemRangeChanged(0, items.size(), Lists.list(true));
                else
                    notifyItemChanged(position, Lists.list(true));
            }
        });

        // Utils.openFile's boolean result tells Android whether the long click was consumed.
        holder.itemView.setOnLongClickListener((view) -> Utils.openFile(activity, item.file));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload means a full bind through the base class. A payload means a selection
        // change, so only the checkbox state and visibility are refreshed.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            final GalleryItem item = items.get(position);
            holder.checkBox.setChecked(item.isChecked);
            holder.checkBox.setVisibility(isMaximumSelected() && !item.isChecked ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private boolean isMaximumSelected() {
        return selectedItems.size() >= selectedLimit;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public Iterable<GalleryItem> getSelectedItems() {
        // The live list is returned, so it reflects later taps and a resetSelection call.
        return selectedItems;
    }

    public void resetSelection() {
        // Each item is unchecked and its cell refreshed before the list is emptied, because the
        // loop needs the entries to find their positions.
        for (GalleryItem item : selectedItems) {
            item.isChecked = false;
            notifyItemChanged(items.indexOf(item), Lists.list(true));
        }
        selectedItems.clear();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView draweeView;
        final CheckBox checkBox;
        final View videoInfoView;
        final ImageView videoIconView;
        final TextView videoDurationView;

        ViewHolder(View itemView) {
            super(itemView);
            draweeView = (SimpleDraweeView) itemView.findViewById(R.id.drawee_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            videoInfoView = itemView.findViewById(R.id.video_info);
            videoIconView = (ImageView) itemView.findViewById(R.id.video_icon);
            videoDurationView = (TextView) itemView.findViewById(R.id.video_duration);
        }
    }
}
