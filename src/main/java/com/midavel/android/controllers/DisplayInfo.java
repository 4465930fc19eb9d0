/*
 * Reads the activity's display size in pixels and its density once, when the object is built, and
 * answers screen-size class, orientation and visible-frame questions by reading the activity's
 * current resources and window on each call. Keyboard state, keyboard height and orientation are
 * plain holders that outside code sets, and they are volatile so a value set on one thread is seen
 * by readers on another. Width and height are written only in the constructor, so they describe
 * the display as it was at that moment.
 */
package com.midavel.android.controllers;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 *  Хранит информацию об экране устройства
 */
public class DisplayInfo{
    private final Activity activity;
    private int mHeight;
    private int mWidth;
    private float scaleFactor;
    private volatile boolean keyboardOn;
    private volatile int keyboardHeight;
    private volatile int orientation;

    public DisplayInfo(Activity activity){
        this.activity = activity;
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.mHeight = metrics.heightPixels;
        this.mWidth = metrics.widthPixels;
        // Density comes from the resources' metrics, while the pixel size above comes from the
        // default display.
        this.scaleFactor = activity.getResources().getDisplayMetrics().density;
        this.keyboardOn = false;
        // Seeded from the current configuration; after this it changes only through
        // setOrientation.
        this.orientation = isOrientationLandscape() ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        this.keyboardHeight = 0;
    }

    public int getWidth(){
        return mWidth;
    }

    public int getHeight(){
        return mHeight;
    }

    public float getScaleFactor(){
        return scaleFactor;
    }

    public int getPopupWidth(){
        // Integer division, about eight ninths of the width: 1080 gives 1080 - 120 = 960.
        return mWidth - mWidth / 9;
    }

    public int getPopupHeight(){
        // Three quarters of the height: 1920 gives 1920 - 480 = 1440.
        return mHeight - mHeight / 4;
    }

    /**
     * @return системный прямоугольник видимой части экрана
     */
    public Rect getAndroidSystemRect(){
        // A new Rect on each call, so callers may change it freely.
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    public boolean isLarge(){
        int screenSizeConfiguration = getScreenSizeConfiguration();
        // Large and extra-large size classes count as tablet; every other value, undefined
        // included, counts as phone.
        return screenSizeConfiguration == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSizeConfiguration == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public boolean isPhone(){
        return !isLarge();
    }

    public boolean isTablet(){
        return isLarge();
    }

    public boolean isOrientationLandscape(){
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isKeyboardOn(){
        return keyboardOn;
    }

    public int getKeyboardHeight(){
        return keyboardHeight;
    }

    public int getOrientation(){
        return orientation;
    }

    /**
     * @return определяет размер экрана @retval Configuration.SCREENLAYOUT_SIZE_ <= @seealso android.content.res.Configuration
     */
    public int getScreenSizeConfiguration(){
        // The mask keeps only the size bits of screenLayout, so the result compares directly with
        // the SCREENLAYOUT_SIZE_ constants.
        return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public void setKeyboardOn(boolean keyboardOn){
        this.keyboardOn = keyboardOn;
    }

    public void setKeyboardHeight(int height){
        keyboardHeight = height;
    }

    public void setOrientation(int orientation){
        this.orientation = orientation;
    }

    /**
     * @return высота статус-бара в пикселях или 0, если ресурс не найден
     */
    public int getStatusBarHeight(){
        int result = 0;
        // The lookup returns 0 when the platform has no such dimension, and result then stays 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0){
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
