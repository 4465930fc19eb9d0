/*
 * Binds one list item model and its section to a recycled row view. The row gets its sizes,
 * divider, section header, background, up to three swipe actions, an icon, a title, a subtitle and
 * two avatar badges. The constructor looks up the child views once and stores the inflated row
 * height, icon size and text sizes. bind uses those stored values whenever the model gives a size
 * of zero or less, so a recycled row goes back to the layout defaults. The checkbox methods are
 * called apart from bind and act on the same checkbox view that bind sets from the model.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.midavel.android.R;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.swipe_menu.SwipeRevealLayout;
import com.midavel.tools.Utils;
import com.midavel.tools.graphics.DrawableUtils;
import com.midavel.tools.misc.Colors;
import com.midavel.tools.view.CompoundDrawableStyle;
import com.midavel.tools.view.ResizeableDrawablesTextView;
import com.midavel.tools.view.StyleableCounter;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.HashMap;
import java.util.Iterator;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.midavel.android.Utils.createAbbreviationDrawable;
import static com.midavel.android.Utils.getHtmlFreeText;
import static com.midavel.android.Utils.resolveDrawable;
import static com.midavel.tools.misc.Colors.createStatesDrawable;

public class ItemViewHolder<MODEL extends ListItem> extends BaseViewHolder<MODEL, ListSection> {
    /**
     * Shared by every holder and read from the system display metrics, so model sizes given in dp
     * become pixels by multiplying. For example, a height of 48 at density 2.0 gives 96 px.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Static, so each constructor writes it again from the same dimension resource.
     * populateActionContainer uses it as the square size of the action icons.
     */
    private static int listActionImageSize;
    protected View dividerView;
    protected TextView sectionView;
    protected View cellItem;
    protected CheckBox checkBox;
    protected View iconContainer;
    protected SimpleDraweeView iconView;
    protected SimpleDraweeView leftTopBadge;
    protected SimpleDraweeView rightBottomBadge;
    protected ResizeableDrawablesTextView titleView;
    protected ResizeableDrawablesTextView subtitleView;
    protected ImageView followIconView;
    protected SwipeRevealLayout swipeLayout;
    protected StyleableCounter counterView;
    protected LinearLayout actionContainer;
    /**
     * These hold the layout's own pixel sizes, used as fallbacks when the model gives zero or
     * less.
     */
    private int itemHeightPx;
    private int iconSizePx;
    private float defaultTitleSize;
    private float defaultSubtitleSize;
    private float defaultSectionTitleSize;

    public ItemViewHolder(View itemView) {
        super(itemView);

        Resources resources = itemView.getContext().getResources();

        dividerView = itemView.findViewById(R.id.item_divider);
        sectionView = itemView.findViewById(R.id.section);
        cellItem = itemView.findViewById(R.id.cell_item);
        checkBox = itemView.findViewById(R.id.check_box);
        iconContainer = itemView.findViewById(R.id.badged_icon);
        iconView = itemView.findViewById(R.id.icon);
        leftTopBadge = itemView.findViewById(R.id.left_top_badge);
        rightBottomBadge = itemView.findViewById(R.id.right_bottom_badge);
        titleView = itemView.findViewById(R.id.title);
        subtitleView = itemView.findViewById(R.id.subtitle);
        followIconView = itemView.findViewById(R.id.follow_icon);
        swipeLayout = itemView.findViewById(R.id.swipe_layout);
        counterView = itemView.findViewById(R.id.counter);
        actionContainer = swipeLayout.findViewById(R.id.action_container);

        // These are read before any bind, because bind writes model sizes into these same
        // LayoutParams objects. Reading them later could return the size from a previous item
        // instead of the inflated default.
        itemHeightPx = swipeLayout.getLayoutParams().height;
        iconSizePx = iconContainer.getLayoutParams().height;
        listActionImageSize = resources.getDimensionPixelSize(R.dimen.js_list_action_image_size);

        // getTextSize returns pixels, so each fallback is later applied with COMPLEX_UNIT_PX.
        defaultTitleSize = titleView.getTextSize();
        defaultSubtitleSize = subtitleView.getTextSize();
        defaultSectionTitleSize = sectionView.getTextSize();
    }

    @Override
    public void onItemClick(View.OnClickListener listener) {
        // The listener goes only on the cell, so taps on the section header or divider do not
        // reach it.
        cellItem.setOnClickListener(listener);
    }

    @Override
    public void bind(MODEL model, ListSection headerModel, int position) {
        Context context = itemView.getContext();

        // Some row layouts may have no check box, so the checked state is set only when the view
        // exists.
        if (checkBox != null) checkBox.setChecked(model.checked);

        manageLayoutParams(model, headerModel);
        manageDivider(position);
        // The layout and section steps run before the icon step. manageLayoutParams sets the icon
        // container size, and manageIcon then decides whether that container is visible.
        manageSection(headerModel, model.sectionHead, position);

        int intColor = Colors.intColor(model.backgroundColor, Color.WHITE);
        itemView.setBackgroundColor(intColor);
        // An unselectable row gets a flat color with no pressed state. Other rows get a states
        // drawable built from the row color and a gray.
        cellItem.setBackground(model.unselectable ? new ColorDrawable(intColor) : createStatesDrawable(intColor, Color.parseColor("#c9c9c9")));

        populateActionContainer(context, model);
        manageIcon(model);

        // A missing style key falls back to a fresh default style model, so the field reads
        // further down still have an object to read.
        ListItemStyleModel title = model.styles.get("title") != null
                ? model.styles.get("title")
                : new ListItemStyleModel();

        manageTitle(context, model.title, title);

        ListItemStyleModel subtitle = model.styles.get("subtitle") != null
                ? model.styles.get("subtitle")
                : new ListItemStyleModel();

        manageSubtitle(context, model.subtitle, subtitle);

        ListItemStyleModel avatar = model.styles.get("avatar") != null
                ? model.styles.get("avatar")
                : new ListItemStyleModel();

        ListItemImageModel mainImage = avatar.image;
        ListItemImageModel additionalImage = avatar.additionalImage;

        // The main avatar image goes to the right-bottom badge and the additional image to the
        // left-top badge. Both are tinted with avatar.color, but only when their own
        // useTemplateRender flag is yes or true.
        resolveDrawable(
            context,
            mainImage,
            drawable -> applyBadgeDrawable(
                rightBottomBadge,
                drawable,
                avatar.color,
                Utils.yesOrTrue(mainImage.useTemplateRender)
            )
        );

        resolveDrawable(
            context,
            additionalImage,
            drawable -> applyBadgeDrawable(
                leftTopBadge,
                drawable,
                avatar.color,
                Utils.yesOrTrue(additionalImage.useTemplateRender)
            )
        );
    }

    private void manageLayoutParams(MODEL model, ListSection headerModel) {
        ViewGroup.LayoutParams sectionViewLayoutParams = sectionView.getLayoutParams();
        // Each model size is in dp and is used only when positive. For example, a header height of
        // 0 gives WRAP_CONTENT, and a header height of 30 at density 2.0 gives 60 px.
        sectionViewLayoutParams.height = headerModel.height > 0 ? (int)(headerModel.height * density) : WRAP_CONTENT;
        sectionView.setLayoutParams(sectionViewLayoutParams);

        ViewGroup.LayoutParams layoutParams = swipeLayout.getLayoutParams();
        layoutParams.height = model.height > 0 ? (int) (model.height * density) : itemHeightPx;
        swipeLayout.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams iconLayoutParams = iconContainer.getLayoutParams();
        // The icon container is kept square. For example, an imageHeight of 40 at density 3.0
        // gives a 120 by 120 px container; zero or less restores iconSizePx.
        iconLayoutParams.width
            = iconLayoutParams.height
            = model.imageHeight > 0
                ? (int) (model.imageHeight * density)
                : iconSizePx;

        iconContainer.setLayoutParams(iconLayoutParams);
    }


    /**
     * @param context - activity context
     * @param text    - title text
     * @param model   - title style
     * Manages left drawable and right drawable, color, text size and typeface
     */
    protected void manageTitle(Context context, String text, ListItemStyleModel model) {
        ListItemImageModel leftImage = model.image;
        ListItemImageModel rightImage = model.additionalImage;

        // The right drawable is resolved inside the left drawable's callback, so styling happens
        // only once both are in hand. setText below runs when resolveDrawable returns, whether or
        // not these callbacks have already run.
        resolveDrawable(context, leftImage, leftDrawable -> resolveDrawable(context, rightImage, rightDrawable -> {

            CompoundDrawableStyle leftDrawableStyle = new CompoundDrawableStyle(leftDrawable, leftImage.sizeMultiplier, Utils.yesOrTrue(leftImage.useTemplateRender));
            CompoundDrawableStyle rightDrawableStyle = new CompoundDrawableStyle(rightDrawable, rightImage.sizeMultiplier, Utils.yesOrTrue(rightImage.useTemplateRender));
            HashMap<String, CompoundDrawableStyle> drawables = new HashMap<String, CompoundDrawableStyle>() {{
                put("left_drawable", leftDrawableStyle);
                put("right_drawable", rightDrawableStyle);
            }};

            FontStyle fontStyle = model.font;

            // A non-empty font color takes priority over the style's general color.
            String color = !fontStyle.color.isEmpty() ? fontStyle.color : model.color;
            titleView.applyStyle(drawables, color, model.backgroundColor);

            // A positive font size is in dp and is scaled to pixels, then truncated by the cast.
            // For example, 15 at density 1.5 gives 22 px. Otherwise the pixel size read from the
            // layout is used.
            int size = (int) (fontStyle.size > 0 ? fontStyle.size * density : defaultTitleSize);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            titleView.setTypeface(null, fontStyle.getTextTypeface());
        }));

        titleView.setText(getHtmlFreeText(text));
    }

    /**
     * @param context - activity context
     * @param text    - subtitle text
     * @param model   - subtitle style
     * Manages left drawable and right drawable, color, text size and typeface
     */
    protected void manageSubtitle(Context context, String text, ListItemStyleModel model) {
        // The text must be non-null. An empty subtitle skips text and styling entirely and only
        // hides the view.
        boolean isNotEmpty = !text.isEmpty();
        if (isNotEmpty) {
            subtitleView.setText(getHtmlFreeText(text));
            ListItemImageModel leftImage = model.image;
            ListItemImageModel rightImage = model.additionalImage;

            resolveDrawable(context, leftImage, leftDrawable -> resolveDrawable(context, rightImage, rightDrawable -> {

                CompoundDrawableStyle leftDrawableStyle = new CompoundDrawableStyle(leftDrawable, leftImage.sizeMultiplier, Utils.yesOrTrue(leftImage.useTemplateRender));
                CompoundDrawableStyle rightDrawableStyle = new CompoundDrawableStyle(rightDrawable, rightImage.sizeMultiplier, Utils.yesOrTrue(rightImage.useTemplateRender));
                HashMap<String, CompoundDrawableStyle> drawables = new HashMap<String, CompoundDrawableStyle>() {{
                    put("left_drawable", leftDrawableStyle);
                    put("right_drawable", rightDrawableStyle);
                }};

                FontStyle fontStyle = model.font;

                String color = !fontStyle.color.isEmpty() ? fontStyle.color : model.color;
                subtitleView.applyStyle(drawables, color, model.backgroundColor);

                int size = (int) (fontStyle.size > 0 ? fontStyle.size * density : defaultSubtitleSize);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                subtitleView.setTypeface(null, fontStyle.getTextTypeface());
            }));
        }
        subtitleView.setVisibility(isNotEmpty ? View.VISIBLE : View.GONE);
    }

    private void populateActionContainer(Context context, MODEL model) {
        // The iterator fills the fixed slots in order. Actions after the third are ignored, and
        // any unused slots are hidden. For example, with two actions, slots 0 and 1 are shown and
        // slot 2 is set to GONE.
        Iterator<ListItemAction> backActions = model.actions.iterator();

        // The action container holds three action views
        for (int i = 0; i < 3; i++) {
            TextView action = (TextView) actionContainer.getChildAt(i);

            if (backActions.hasNext()) {
                ListItemAction backAction = backActions.next();

                // The action identifier is stored as the slot view's tag.
                action.setTag(backAction.identifier);
                action.setText(backAction.title);
                // Color.parseColor throws IllegalArgumentException when the action color is not a
                // recognized color string.
                action.setBackgroundColor(Color.parseColor(backAction.color));

                // Drawables are cleared first because a recycled slot may still hold the previous
                // item's icon.
                action.setCompoundDrawables(null, null, null, null);
                if (!backAction.iconName.isEmpty()) {
                    Drawable drawable = DrawableUtils.getDrawableByName(context, backAction.iconName);

                    // A drawable is set only when the icon name resolves. Otherwise the slot is
                    // left without a compound drawable.
                    if (drawable != null) {
                        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        // Every action icon is tinted white and given the same square bounds, then
                        // placed above the text.
                        drawable.setBounds(0, 0, listActionImageSize, listActionImageSize);
                        action.setCompoundDrawables(null, drawable, null, null);
                    }
                }

                action.setVisibility(View.VISIBLE);
            } else {
                action.setVisibility(View.GONE);
            }
        }
    }


    /**
     * A non-null drawable makes the badge visible before it is set. A null drawable clears the
     * image but does not change the badge's visibility.
     */
    protected void applyBadgeDrawable(ImageView imageView, @Nullable Drawable drawable, @Nullable String tintColor, boolean useTemplateRender) {
        if (drawable != null) {
            imageView.setVisibility(View.VISIBLE);

            // The tint color must be parseable by Color.parseColor once it is non-empty.
            if (useTemplateRender && !TextUtils.isEmpty(tintColor)) {
                drawable.setColorFilter(Color.parseColor(tintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        imageView.setImageDrawable(drawable);
    }

    protected void manageIcon(MODEL model) {
        // The model color becomes the icon's background, with a dark slate value as the fallback
        // passed in.
        int backgroundColor = Colors.intColor(model.color, Color.parseColor("#556574"));
        iconView.getHierarchy().setBackgroundImage(new ColorDrawable(backgroundColor));

        boolean isAbbreviationNeeded = withAbbreviation(model);

        // When letters are needed, the abbreviation of the title with HTML stripped becomes the
        // Fresco placeholder. Fresco shows a placeholder until an image loads, or when there is
        // none.
        if (isAbbreviationNeeded) {
            TextDrawable drawable = createAbbreviationDrawable(getHtmlFreeText(model.title));
            iconView.getHierarchy().setPlaceholderImage(drawable);
        }

        boolean hasImage = applyImageIcon(model.imageUrl);
        // The container stays visible if either letters or an image will fill it; otherwise it is
        // hidden.
        iconContainer.setVisibility(isAbbreviationNeeded || hasImage ? View.VISIBLE : View.GONE);
    }

    protected boolean applyImageIcon(String url) {
        // The URL must be non-null. An empty URL or one ending in blank.gif counts as having no
        // image.
        boolean hasImageUrl = !url.isEmpty() && !url.endsWith("blank.gif");

        if (hasImageUrl) {

            // The request is resized to the layout's default icon size, not to any model
            // imageHeight.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(UrlRecognizer.getFinalURL(url)))
                    .setResizeOptions(new ResizeOptions(iconSizePx, iconSizePx))
                    .build();

            PipelineDraweeControllerBuilder pipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder();
            // Passing the current controller lets Fresco reuse it for the new request instead of
            // building a fresh one.
            PipelineDraweeControllerBuilder controllerBuilder = pipelineDraweeControllerBuilder.setOldController(iconView.getController());

            AbstractDraweeController controller = controllerBuilder
                    .setImageRequest(imageRequest)
                    .build();
            iconView.setController(controller);
        } else {
            // A null URI clears any image left from a previous bind, so a recycled row does not
            // keep the old picture.
            iconView.setImageURI((Uri) null);
        }

        return hasImageUrl;
    }

    protected void manageSection(ListSection section, boolean sectionHead, int position) {
        // The header is shown only for the first item of a section, and only when the section
        // title is non-empty. In every other case it is hidden.
        if (sectionHead && !section.title.isEmpty()) {
            ListItemSectionStyle styleModel = section.styles.get("title") != null
                    ? section.styles.get("title")
                    : new ListItemSectionStyle();

            // The text color from the title style is parsed with a gray as the fallback.
            String color = styleModel.getTextColor();
            sectionView.setTextColor(Colors.intColor(color, Color.parseColor("#c9c9c9")));

            FontStyle fontStyle = styleModel.font;
            if (styleModel.font.size > 0) {
                // The single-argument setTextSize uses scaled-pixel units, so a configured size
                // like 16 is taken as 16 sp.
                sectionView.setTextSize(fontStyle.size);
            } else {
                // The default size was read in pixels
                sectionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSectionTitleSize);
            }
            sectionView.setTypeface(null, fontStyle.getTextTypeface());
            sectionView.setBackgroundColor(Colors.intColor(section.backgroundColor, Color.WHITE));

            sectionView.setText(section.title);
            sectionView.setVisibility(View.VISIBLE);
        } else {
            sectionView.setVisibility(View.GONE);
        }
    }

    public void manageDivider(int position) {
        // The first row has no divider above it, and every later position shows one.
        dividerView.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The check box takes the place of the follow icon. This method assumes the layout has a check
     * box.
     */
    public void enableCheckBox() {
        checkBox.setVisibility(View.VISIBLE);
        followIconView.setVisibility(View.GONE);
    }

    /**
     * Flips the check box and returns the new state. For example, an unchecked box becomes checked
     * and the method returns true.
     */
    public boolean switchCheckBox() {
        boolean newChecked = !checkBox.isChecked();
        checkBox.setChecked(newChecked);
        return newChecked;
    }

    public void showSection(boolean visible) {
        sectionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * This is the hook that decides whether manageIcon draws letters. By default it returns the
     * model's useLetterImage flag, and subclasses can override it.
     */
    protected boolean withAbbreviation(MODEL item) {
        return item.useLetterImage;
    }
}
