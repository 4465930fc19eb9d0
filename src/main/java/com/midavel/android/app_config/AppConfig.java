/*
 * Holds the app's visual and behavioural configuration as a tree of nested holder classes. Each
 * field carries a @Param name, and the dotted overriddenBy, fallback and deprecatedBy strings
 * point to other fields by a path built from those names under a config root. For example,
 * config.sliding_panel.background.color is slidingPanel, then background, then color.
 * AppConfigInitializer applies settings to this object through ParameterResolver, then calls
 * notifyConfigurationObservers. The static helpers turn a colour and bitmaps into a Drawable,
 * preferring the colour whenever it is not EMPTY_COLOR_VALUE, and map fill-mode text to a
 * BackgroundDrawable mode.
 */
package com.midavel.android.app_config;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.ColorInt;

import com.midavel.android.context.SliderContext;
import com.midavel.tools.graphics.BackgroundDrawable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressWarnings("ClassNamingConvention")
public class AppConfig {
    /**
     * Color.TRANSPARENT is 0 and stands for "no colour set". The background helpers then fall back
     * to bitmaps, so a fully transparent colour cannot be told apart from an unset one.
     */
    @SuppressWarnings("MagicNumber")
    public static final int EMPTY_COLOR_VALUE = Color.TRANSPARENT;
    /**
     * Fill-mode names recognised by getBackgroundFillMode. Matching uses equals, so it is exact
     * and case-sensitive.
     */
    private static final String BACKGROUND_FILL_MODE_STRETCH = "stretch";
    private static final String BACKGROUND_FILL_MODE_REPEAT = "repeat";
    private static final String BACKGROUND_FILL_MODE_CROP = "crop";
    /**
     * A copy-on-write set, so observers may register and unregister on the UI thread while the
     * settings thread notifies them. Registering the same observer twice keeps one entry.
     */
    private final Set<ConfigurationObserver> configurationObservers = new CopyOnWriteArraySet<>();
    /**
     * The top-level sections start out null. They are volatile so that values written by the
     * background thread in AppConfigInitializer are visible to threads that read them later.
     */
    @Param(name = "buttons")
    public volatile Buttons buttons = null;
    @Param(name = "controller_settings")
    public volatile ControllerSettings controllerSettings = null;
    @Param(name = "table")
    public volatile Table table = null;
    @Param(name = "buttons_badge")
    public volatile ButtonBadge buttonBadge = null;
    @Param(name = "notification_badge")
    public volatile NotificationBadge notificationBadge = null;
    @Param(name = "pull_down")
    public volatile PullDown pullDown = null;
    @Param(name = "notification_icons")
    public volatile NotificationIcons notificationIcons = null;
    @Param(name = "category_switcher")
    public volatile CategorySwitcher categorySwitcher = null;
    @Param(name = "sliding_panel")
    public volatile SlidingPanel slidingPanel = null;
    @Param(name = "native_input_panel")
    public volatile NativeInputPanel nativeInputPanel = null;
    @Param(name = "slider")
    public volatile Slider slider = null;
    /**
     * The JSON key "additional" feeds the AppSettings section, so the key and the field name do
     * not match.
     */
    @Param(name = "additional")
    public volatile AppSettings appSettings = null;
    @Param(name = "offline")
    public volatile Offline offline = null;

    public void registerConfigurationObserver(ConfigurationObserver observer) {
        configurationObservers.add(observer);
    }

    /**
     * Removing an observer that was never registered does nothing.
     */
    public void unregisterConfigurationObserver(ConfigurationObserver observer) {
        configurationObservers.remove(observer);
    }

    /**
     * Observers run on the calling thread, which in AppConfigInitializer is the worker thread. A
     * Looper is prepared only when the thread has none, because Looper.prepare throws on a thread
     * that already has one. Iteration walks a snapshot of the set, so an observer may unregister
     * itself during its callback.
     */
    void notifyConfigurationObservers() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        for (ConfigurationObserver observer : configurationObservers) {
            observer.onAppConfigChanged();
        }
    }

    /**
     * Any other value, including null, falls through to REPEAT. For example, "Stretch" with a
     * capital S gives REPEAT, not STRETCH. "crop" maps to FIT_WITH_CROP.
     */
    public static BackgroundDrawable.FillMode getBackgroundFillMode(String fillMode) {
        if (BACKGROUND_FILL_MODE_STRETCH.equals(fillMode)) {
            return BackgroundDrawable.FillMode.STRETCH;
        }
        if (BACKGROUND_FILL_MODE_REPEAT.equals(fillMode)) {
            return BackgroundDrawable.FillMode.REPEAT;
        }
        if (BACKGROUND_FILL_MODE_CROP.equals(fillMode)) {
            return BackgroundDrawable.FillMode.FIT_WITH_CROP;
        }
        return BackgroundDrawable.FillMode.REPEAT;
    }

    /**
     * A colour other than EMPTY_COLOR_VALUE always wins. Otherwise the bitmap is wrapped as given.
     */
    public static Drawable createBackground(Resources res, int colorValue, Bitmap bitmapValue) {
        return colorValue != EMPTY_COLOR_VALUE ?
               new ColorDrawable(colorValue) :
               new BitmapDrawable(res, bitmapValue);
    }

    /**
     * Order of choice: colour first, then on a large display the large bitmap if present,
     * otherwise the normal bitmap. Example: colour 0, large screen and bitmapLarge null give a
     * drawable of bitmapValue.
     */
    public static Drawable createBackgroundConsideringLargeScreens(SliderContext context,
                                                                   @ColorInt int colorValue,
                                                                   Bitmap bitmapValue,
                                                                   Bitmap bitmapLarge) {
        return colorValue != EMPTY_COLOR_VALUE ?
               new ColorDrawable(colorValue) :
               context.displayInfo.isLarge() ?
               bitmapLarge != null ?
               new BitmapDrawable(context.getResources(), bitmapLarge) :
               new BitmapDrawable(context.getResources(), bitmapValue) :
               new BitmapDrawable(context.getResources(), bitmapValue);
    }

    /**
     * When the display is landscape, bitmapLandscape is wrapped as given. Unlike the large-screen
     * helper, there is no fallback to bitmapValue here.
     */
    public static Drawable createBackgroundConsideringLandscapeOrientation(SliderContext context,
                                                                           @ColorInt int colorValue,
                                                                           Bitmap bitmapValue,
                                                                           Bitmap bitmapLandscape) {
        return colorValue != EMPTY_COLOR_VALUE ?
               new ColorDrawable(colorValue) :
               context.displayInfo.isOrientationLandscape() ?
               new BitmapDrawable(context.getResources(), bitmapLandscape) :
               new BitmapDrawable(context.getResources(), bitmapValue);
    }

    /**
     * Called by notifyConfigurationObservers, on the thread that invokes it, once settings have
     * been applied.
     */
    public interface ConfigurationObserver {
        void onAppConfigChanged();
    }

    /**
     * Offline-mode settings are kept as raw strings, with defaults of null.
     */
    public static class Offline {
        @Param(name = "change_mark")
        public volatile String changeMark = null;
        @Param(name = "launch_mode")
        public volatile String launchMode = null;
        @Param(name = "main")
        public volatile String main = null;
        @Param(name = "left")
        public volatile String left = null;
        @Param(name = "right")
        public volatile String right = null;
        /**
         * file_list is held as a Dictionary, and its valueClass declares the entries as String.
         */
        @Param(name = "file_list", valueClass = String.class)
        public volatile Dictionary fileList = null;
    }

    /**
     * Defaults until configured: top bar off, slider off, wide viewport on. The keys use_top_bar
     * and use_slider feed useActionBar and useSwipePage.
     */
    public static class AppSettings {
        @Param(name = "use_top_bar")
        public volatile boolean useActionBar = false;
        @Param(name = "use_slider")
        public volatile boolean useSwipePage = false;
        @Param(name = "use_wide_viewport")
        public volatile boolean useWideViewPort = true;
    }

    /**
     * Enables the left and right sliders. Both default to false, and the keys are in camel case,
     * unlike the other sections.
     */
    public static class Slider {
        @Param(name = "enableLeft")
        public volatile boolean enableLeft = false;
        @Param(name = "enableRight")
        public volatile boolean enableRight = false;
    }

    public static class NativeInputPanel {
        @Param(name = "button_image")
        public volatile Bitmap submitButtonIcon = null;
    }

    public static class SlidingPanel {
        @Param(name = "background")
        public volatile Background background = null;
        @Param(name = "text_color", valueClass = Color.class)
        public volatile int textColor = EMPTY_COLOR_VALUE;

        /**
         * The image and image_large paths are overridden by this class's own color. image_large
         * names image as its fallback, the same colour, then large, then normal order that
         * createBackgroundConsideringLargeScreens applies.
         */
        public static class Background {
            @Param(name = "color", valueClass = Color.class)
            public volatile @ColorInt int color = EMPTY_COLOR_VALUE;
            @Param(name = "image", overriddenBy = "config.sliding_panel.background.color")
            public volatile Bitmap image = null;
            @Param(name = "image_large", overriddenBy = "config.sliding_panel.background.color",
                fallback = "config.sliding_panel.background.image")
            public volatile Bitmap imageLarge = null;
        }
    }

    /**
     * Colours default to EMPTY_COLOR_VALUE and sizes to 0. button_height_landscape names
     * button_height as its fallback path.
     */
    public static class CategorySwitcher {
        @Param(name = "background_color", valueClass = Color.class)
        public volatile @ColorInt int backgroundColor = EMPTY_COLOR_VALUE;
        @Param(name = "button_text_color", valueClass = Color.class)
        public volatile @ColorInt int buttonTextColor = EMPTY_COLOR_VALUE;
        @Param(name = "button_text_color_selected", valueClass = Color.class)
        public volatile @ColorInt int buttonTextColorSelected = EMPTY_COLOR_VALUE;
        @Param(name = "button_background_color_selected", valueClass = Color.class)
        public volatile @ColorInt int buttonBackgroundColorSelected = EMPTY_COLOR_VALUE;
        @Param(name = "button_width")
        public volatile float buttonWidth = 0f;
        @Param(name = "button_height")
        public volatile float buttonHeight = 0f;
        @Param(name = "button_height_landscape", fallback = "config.category_switcher.button_height")
        public volatile float buttonHeightLandscape = 0f;
    }

    /**
     * Keys ending in _act hold the active variants of the left and right icons.
     */
    public static class NotificationIcons {
        @Param(name = "left_icon")
        public volatile Bitmap leftIcon = null;
        @Param(name = "left_icon_act")
        public volatile Bitmap leftIconActive = null;
        @Param(name = "right_icon")
        public volatile Bitmap rightIcon = null;
        @Param(name = "right_icon_act")
        public volatile Bitmap rightIconActive = null;
    }

    public static class PullDown {
        @Param(name = "background")
        public volatile Background background = null;
        @Param(name = "text_color", valueClass = Color.class)
        public volatile @ColorInt int textColor = EMPTY_COLOR_VALUE;
        @Param(name = "date_text_color", valueClass = Color.class)
        public volatile @ColorInt int dateTextColor = EMPTY_COLOR_VALUE;
        @Param(name = "icon")
        public volatile Bitmap icon = null;
        @Param(name = "text_style")
        public volatile String textStyle = null;
        /**
         * Holds the colour as text rather than as a parsed int, unlike the other colour fields in
         * this class.
         */
        @Param(name = "arrow_color", valueClass = String.class)
        public volatile @ColorInt String arrowColor = null;

        /**
         * The image is overridden by the colour at config.pull_down.background.color.
         */
        public static class Background {
            @Param(name = "color", valueClass = Color.class)
            public volatile @ColorInt int color = EMPTY_COLOR_VALUE;
            @Param(name = "image", overriddenBy = "config.pull_down.background.color")
            public volatile Bitmap image = null;
        }
    }

    /**
     * Uses the same keys and defaults as ButtonBadge. Colours are EMPTY_COLOR_VALUE, the radius is
     * 0 and the frame and shining flags are off.
     */
    public static class NotificationBadge {
        @Param(name = "radius")
        public volatile float radius = 0f;
        @Param(name = "background_color", valueClass = Color.class)
        public volatile @ColorInt int backgroundColor = EMPTY_COLOR_VALUE;
        @Param(name = "text_color", valueClass = Color.class)
        public volatile @ColorInt int textColor = EMPTY_COLOR_VALUE;
        @Param(name = "border_color", valueClass = Color.class)
        public volatile @ColorInt int borderColor = EMPTY_COLOR_VALUE;
        @Param(name = "show_frame")
        public volatile boolean showFrame = false;
        @Param(name = "show_shining")
        public volatile boolean showShining = false;
    }

    public static class ButtonBadge {
        @Param(name = "radius")
        public volatile float radius = 0f;
        @Param(name = "background_color", valueClass = Color.class)
        public volatile @ColorInt int backgroundColor = EMPTY_COLOR_VALUE;
        @Param(name = "text_color", valueClass = Color.class)
        public volatile @ColorInt int textColor = EMPTY_COLOR_VALUE;
        @Param(name = "border_color", valueClass = Color.class)
        public volatile @ColorInt int borderColor = EMPTY_COLOR_VALUE;
        @Param(name = "show_frame")
        public volatile boolean showFrame = false;
        @Param(name = "show_shining")
        public volatile boolean showShining = false;
    }

    public static class Table {
        /**
         * The cell-bg-old group holds the older flat cell keys. Each key names its replacement
         * under cell_background through deprecatedBy.
         */
        @Param(group = "cell-bg-old", name = "background_cell_color", valueClass = Color.class,
            deprecatedBy = "config.table.cell_background.color")
        public volatile @ColorInt int backgroundCellColor = EMPTY_COLOR_VALUE;
        @Param(group = "cell-bg-old", name = "background_cell_image",
            overriddenBy = "config.table.background_cell_color",
            deprecatedBy = "config.table.cell_background.image")
        public Bitmap backgroundCellImage = null;
        @Param(name = "row_height")
        public volatile float rowHeight = 0f;
        /**
         * row_height_large names row_height as its fallback path.
         */
        @Param(name = "row_height_large", fallback = "config.table.row_height")
        public volatile float rowHeightLarge = 0f;
        @Param(name = "sections_background_color", valueClass = Color.class)
        public volatile @ColorInt int sectionsBackgroundColor = EMPTY_COLOR_VALUE;
        @Param(name = "sections_text_color", valueClass = Color.class)
        public volatile @ColorInt int sectionsTextColor = EMPTY_COLOR_VALUE;
        @Param(name = "cell_background")
        public volatile CellBackground cellBackground = null;
        @Param(name = "cell_text_color", valueClass = Color.class)
        public volatile @ColorInt int cellTextColor = EMPTY_COLOR_VALUE;
        @Param(name = "cell_detail_text_color", valueClass = Color.class)
        public volatile @ColorInt int cellDetailTextColor = EMPTY_COLOR_VALUE;

        /**
         * The cell_bg group pairs a colour with an image, and the image is overridden by that
         * colour.
         */
        public static class CellBackground {
            @Param(group = "cell_bg", name = "color", valueClass = Color.class)
            public volatile @ColorInt int color = EMPTY_COLOR_VALUE;
            @Param(group = "cell_bg", name = "image", overriddenBy = "config.table.cell_background.color")
            public volatile Bitmap image = null;
        }
    }

    /**
     * Title, detail title and progress bar colours default to Color.WHITE rather than
     * EMPTY_COLOR_VALUE, so unset values come out white instead of transparent.
     */
    @SuppressWarnings({
                              "MagicNumber",
                              "WeakerAccess"
                      })
    public static class ControllerSettings {
        @Param(name = "title_color", valueClass = Color.class)
        public volatile @ColorInt int titleColor = Color.WHITE;
        @Param(name = "detail_title_color", valueClass = Color.class)
        public volatile @ColorInt int detailTitleColor = Color.WHITE;
        // The navbar-bg-old and toolbar-bg-old groups hold older image keys. Each key names its
        // replacement in navigation_bar_background or toolbar_background through deprecatedBy.
        @Param(group = "navbar-bg-old", name = "navigation_bar_image",
               deprecatedBy = "config.controller_settings.navigation_bar_background.image")
        public volatile Bitmap navigationBarImage = null;
        @Param(group = "navbar-bg-old", name = "navigation_bar_image_large",
               deprecatedBy = "config.controller_settings.navigation_bar_background.image_large")
        public volatile Bitmap navigationBarImageLarge = null;
        @Param(group = "toolbar-bg-old", name = "toolbar_bar_image",
               deprecatedBy = "config.controller_settings.toolbar_background.image")
        public volatile Bitmap toolbarBarImage = null;
        @Param(group = "toolbar-bg-old", name = "toolbar_bar_image_large",
               deprecatedBy = "config.controller_settings.toolbar_background.image_large")
        public volatile Bitmap toolbarBarImageLarge = null;
        @Param(name = "main_background")
        public volatile MainBackground mainBackground = null;
        @Param(name = "loading_background")
        public volatile LoadingBackground loadingBackground = null;
        @Param(name = "navigation_bar_background")
        public volatile NavigationBarBackground navigationBarBackground = null;
        @Param(name = "toolbar_background")
        public volatile ToolbarBackground toolbarBackground = null;
        @Param(name = "show_notification")
        public volatile boolean showNotification = false;
        @Param(name = "progressbar_color", valueClass = Color.class)
        public volatile @ColorInt int progressBarColor = Color.WHITE;
        @Param(name = "indicator_offset")
        public volatile float indicatorOffset = 0f;

        // The colour default is the literal 0, the same value as EMPTY_COLOR_VALUE. image_large
        // falls back to image, and both are overridden by color.
        public static class ToolbarBackground {
            @Param(group = "toolbar-bg", name = "color", valueClass = Color.class)
            public volatile @ColorInt int color = 0;
            @Param(group = "toolbar-bg", name = "image",
                overriddenBy = "config.controller_settings.toolbar_background.color")
            public volatile Bitmap image = null;
            @Param(group = "toolbar-bg", name = "image_large",
                fallback = "config.controller_settings.toolbar_background.image",
                overriddenBy = "config.controller_settings.toolbar_background.color")
            public volatile Bitmap imageLarge = null;
        }

        // Same layout as ToolbarBackground, with paths under navigation_bar_background.
        public static class NavigationBarBackground {
            @Param(group = "navbar-bg", name = "color", valueClass = Color.class)
            public volatile @ColorInt int color = 0;
            @Param(group = "navbar-bg", name = "image",
                overriddenBy = "config.controller_settings.navigation_bar_background.color")
            public volatile Bitmap image = null;
            @Param(group = "navbar-bg", name = "image_large",
                fallback = "config.controller_settings.navigation_bar_background.image",
                overriddenBy = "config.controller_settings.navigation_bar_background.color")
            public volatile Bitmap imageLarge = null;
        }

        // image_landscape falls back to image, and both are overridden by color. A null fillMode
        // maps to REPEAT in getBackgroundFillMode.
        public static class LoadingBackground {
            @Param(group = "loading-bg", name = "color", valueClass = Color.class)
            public volatile @ColorInt int color = EMPTY_COLOR_VALUE;
            @Param(group = "loading-bg", name = "image",
                overriddenBy = "config.controller_settings.loading_background.color")
            public volatile Bitmap image = null;
            @Param(group = "loading-bg", name = "image_landscape",
                fallback = "config.controller_settings.loading_background.image",
                overriddenBy = "config.controller_settings.loading_background.color")
            public volatile Bitmap imageLandscape = null;
            @Param(name = "fill_mode")
            public volatile String fillMode = null;
        }

        // Same layout as LoadingBackground, with paths under main_background.
        public static class MainBackground {
            @Param(group = "main-bg", name = "color", valueClass = Color.class)
            public volatile @ColorInt int color = EMPTY_COLOR_VALUE;
            @Param(group = "main-bg", name = "image",
                overriddenBy = "config.controller_settings.main_background.color")
            public volatile Bitmap image = null;
            @Param(group = "main-bg", name = "image_landscape",
                fallback = "config.controller_settings.main_background.image",
                overriddenBy = "config.controller_settings.main_background.color")
            public volatile Bitmap imageLandscape = null;
            @Param(name = "fill_mode")
            public volatile String fillMode = null;
        }
    }

    @SuppressWarnings({
                              "MagicNumber",
                              "WeakerAccess"
                      })
    public static class Buttons {
        @Param(name = "button_width")
        public volatile float buttonWidth = 0f;
        @Param(name = "button_height")
        public volatile float buttonHeight = 0f;
        @Param(name = "android_use_button_separator")
        public volatile boolean useButtonSeparator = false;
        @Param(name = "text_color", valueClass = Color.class)
        public volatile @ColorInt int textColor = EMPTY_COLOR_VALUE;
        @Param(name = "android_button_separator_color", valueClass = Color.class)
        public volatile @ColorInt int squareButtonSeparatorColor = EMPTY_COLOR_VALUE;
        @Param(name = "stretchable")
        public volatile Stretchable stretchable = null;
        @Param(name = "type", valueClass = Bitmap.class)
        public volatile Dictionary types = null;
        @Param(name = "main_background_image", hasDefaultValue = false)
        public volatile Bitmap mainBackgroundImage = null;
        @Param(name = "android_use_square_buttons")
        public volatile boolean useSquareButtons = false;
        @Param(name = "original_render")
        public volatile boolean originalRender = true;

        // Stretch settings: a flag plus vertical and horizontal positions, which default to 0.
        public static class Stretchable {
            @Param(name = "flag")
            public volatile boolean flag = false;
            @Param(name = "main_position_vertical")
            public volatile float mainPositionVertical = 0f;
            @Param(name = "main_position_horizontal")
            public volatile float mainPositionHorizontal = 0f;
        }
    }
}
