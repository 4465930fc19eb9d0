/*
 * Shows list items as small icon tiles with a short label, reusing JSListAdapter but supplying its
 * own view holders. Each row inflates js_sublist_item; bind only attaches a click that emits the
 * item on itemSelected, and SublistViewHolder.bind fills the label and the icon. The icon layers a
 * color background, an optional letter placeholder and an optional image loaded by Fresco, which
 * is decoded at the icon container's height.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amulyakhare.textdrawable.TextDrawable;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.tools.misc.Colors;
import com.midavel.tools.view.ResizeableDrawablesTextView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import org.jetbrains.annotations.NotNull;

public class SublistAdapter extends JSListAdapter<ListItem>
{
    public SublistAdapter(Activity activity)
    {
        super(activity);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);
        return new SublistViewHolder(inflater.inflate(R.layout.js_sublist_item, parent, false));
    }

    @Override
    protected void bind(ListItem item, ListSection section, int position, BaseViewHolder holder)
    {
        holder.onItemClick(view -> itemSelected.onNext(item));
    }

    public static class SublistViewHolder extends BaseViewHolder<ListItem, Object>
    {
        ResizeableDrawablesTextView titleView;
        SimpleDraweeView iconView;
        View iconContainer;

        /**
         * Static, so all holders share it; each constructor overwrites it with its container's
         * layout height, and every row uses the value from the holder created last.
         */
        private static int maxIconSize;

        public SublistViewHolder(View itemView)
        {
            super(itemView);
            titleView = (ResizeableDrawablesTextView) itemView.findViewById(R.id.title);
            iconView = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            iconContainer = itemView.findViewById(R.id.badged_icon);
            maxIconSize = iconContainer.getLayoutParams().height;
        }

        @Override
        public void bind(ListItem item, Object payload, int position)
        {
            // With no shortTitle, a title that has a space yields only its first word of
            // Utils.getHtmlFreeText output, e.g. "Team Alpha" gives "Team". The space test runs on
            // the raw title and the split on the converted text.
            String title = item.shortTitle;
            if (title.isEmpty())
            {
                if (item.title.contains(" "))
                {
                    title = Utils.getHtmlFreeText(item.title).split(" ")[0];
                } else
                {
                    title = Utils.getHtmlFreeText(item.title);
                }
            }
            titleView.setText(title);

            manageIcon(item);
        }

        private void manageIcon(@NotNull ListItem item)
        {
            // #556574 is passed to Colors.intColor as the fallback; it is the same value as the
            // ListItem default color.
            int color = Colors.intColor(item.color, Color.parseColor("#556574"));
            iconView.getHierarchy().setBackgroundImage(new ColorDrawable(color));

            boolean showAbbr = item.useLetterImage;
            if (showAbbr)
            {
                TextDrawable abbreviationDrawable = Utils.createAbbreviationDrawable(Utils.getHtmlFreeText(item.title));
                iconView.getHierarchy().setPlaceholderImage(abbreviationDrawable);
            }
            // The image is applied even when letters are shown; the letter drawable is only a
            // placeholder, so a loaded image covers it.
            boolean applied = applyImageIcon(item.imageUrl);

            // The container is hidden only when there is neither a letter image nor a usable image
            // URL.
            iconContainer.setVisibility(showAbbr || applied ? View.VISIBLE : View.GONE);
        }

        private boolean applyImageIcon(@NotNull String prop)
        {
            // An empty URL, or one ending in blank.gif, counts as having no image.
            boolean imageIsValid = !prop.isEmpty() && !prop.endsWith("blank.gif");

            if (imageIsValid)
            {
                // The URL goes through UrlRecognizer.getFinalURL, and decoding is capped at
                // maxIconSize on both sides.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(UrlRecognizer.getFinalURL(prop)))
                        .setResizeOptions(new ResizeOptions(maxIconSize, maxIconSize)).build();

                // Passing the old controller lets Fresco reuse it for this recycled view.
                iconView.setController(Fresco.newDraweeControllerBuilder()
                        .setOldController(iconView.getController())
                        .setImageRequest(request).build());
            } else
            {
                // Clearing the URI keeps a recycled row from showing the previous item's image.
                iconView.setImageURI((Uri) null);
            }

            return imageIsValid;
        }
    }
}
