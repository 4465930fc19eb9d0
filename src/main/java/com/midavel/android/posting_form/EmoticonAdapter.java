/*
 * Binds a list of Emoticon values to RecyclerView cells. Each cell shows the emoticon's text until
 * its image is available. Taps are reported through a replaceable click callback.
 */
package com.midavel.android.posting_form;

import android.graphics.drawable.Animatable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.tools.functional.Fn;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;

public class EmoticonAdapter extends RecyclerView.Adapter<EmoticonAdapter.ViewHolder> {

    /**
     * The constructor keeps the caller's list, so changes made to it outside this class show up
     * here.
     */
    private ArrayList<Emoticon> items;

    private Fn.VoidUnary<Emoticon> onEmoticonClickListener = null;


    public EmoticonAdapter(ArrayList<Emoticon> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnEmoticonClickListener(Fn.VoidUnary<Emoticon> onEmoticonClickListener) {
        this.onEmoticonClickListener = onEmoticonClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_emoticon_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmoticonAdapter.ViewHolder holder, int position) {
        // URL emoticons win over resource ones. An emoticon with neither leaves the cell's image
        // and text exactly as they were.
        final Emoticon emoticon = items.get(position);

        if (emoticon.imageUrl != null) {
            holder.textView.setText(emoticon.text);
            // Passing the recycled cell's old controller lets Fresco reuse it instead of creating
            // a new one for every bind.
            final PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                    .setUri(emoticon.imageUrl)
                    .setOldController(holder.draweeView.getController());

            controller.setControllerListener(
                    new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(
                                String id,
                                @Nullable ImageInfo imageInfo,
                                @Nullable Animatable anim) {

                            // If the load gives no image info, the text stays visible as a
                            // fallback.
                            if (imageInfo == null) {
                                return;
                            }

                            //Fix aspect ratio for a emoticon
                            final float width = imageInfo.getWidth();
                            final float height = imageInfo.getHeight();

                            //clear emoticon text
                            holder.textView.setText("");
                            // The cell is resized to the image's own shape; a 48×24 image, for
                            // example, gets an aspect ratio of 2.0.
                            holder.draweeView.setAspectRatio(width / height);
                        }
                    }
            ).build();

            holder.draweeView.setController(controller.build());
        } else if (emoticon.resourceId != -1) {

            holder.draweeView.setImageResource(emoticon.resourceId);

            //clear emoticon text
            holder.textView.setText("");
        }

        // The listener field is read at tap time, so a callback set or cleared after binding still
        // applies to cells already on screen.
        holder.itemView.setOnClickListener(view -> {
            if (onEmoticonClickListener != null) {
                onEmoticonClickListener.apply(emoticon);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView draweeView;
        TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            draweeView = (SimpleDraweeView) itemView.findViewById(R.id.image);
            textView = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
