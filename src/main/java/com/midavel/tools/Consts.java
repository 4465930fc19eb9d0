/*
 * Shared constants: storage subdirectory names, media type codes, provider authorities for
 * contacts and calendar, SharedPreferences keys for push and video settings, an activity request
 * code, video quality tags and notification channel ids.
 */
package com.midavel.tools;

public class Consts {

    public final static String FILE_COMPRESSED_MEDIA_DIR = "compressed";
    public final static String FILE_PREVIEW_IMAGE_DIR = "previews";

    public final static int MEDIA_TYPE_PICTURE = 0;
    public final static int MEDIA_TYPE_VIDEO = 1;
    public final static int MEDIA_TYPE_ALL = 2;

    public final static String CONTACTS_AUTHORITY = "com.android.contacts";
    public final static String CALENDAR_AUTHORITY = "com.android.calendar";


    /* SHARED PREFERENCES */

    public static final String PREFS_KEY_PUSH_TOKEN = "token";
    /**
     * These are keys into stored preferences, so renaming one leaves settings saved under the old
     * key unread.
     */
    public static final String PREFS_KEY_PUSH_SOUND = "allowPushSound";
    public static final String PREFS_KEY_PUSH_ICON = "showPushIcon";
    public static final String PREFS_KEY_PUSH_VIBRO = "allowPushVibro";
    public static final String PREFS_KEY_PUSH_ENABLED = "pushEnabled";
    public static final String PREFS_KEY_PUSH_SOUND_URI = "pushSoundUri";
    public static final String PREFS_KEY_VIDEO_QUALITY = "videoQuality";

    /* ACTIVITY RESULTS */

    public static final int REQUEST_CODE_SETTINGS_PUSH_SOUND = 505;

    /* MEDIA */

    public final static String VIDEO_QUALITY_LOW = "LQ";
    public final static String VIDEO_QUALITY_MID = "MQ";
    public final static String VIDEO_QUALITY_HIGH = "HQ";

    /* PUSH NOTIFICATIONS */

    public static final String PUSH_CALL_CHANNEL_ID = "pcc";
    /**
     * On Android 8.0 and later a created channel keeps its settings, so changing an id creates a
     * separate channel.
     */
    public static final String PUSH_MAIN_CHANNEL_ID = "pmc";
}
