/*
 * Ties the activity's left and right drawers to the web fragments shown in them. Opening or
 * unlocking a side requires that the side exists, set through enableLeftDrawer or
 * enableRightDrawer, and that the user has not locked it. Lock changes, opening and closing are
 * posted to the UI thread. As the layout's listener, it resumes the matching fragment's web
 * content when a drawer opens and pauses it when the drawer closes. It also emits a string for
 * every drawer event through onDrawerSatateChanged.
 */
package com.midavel.android.controllers;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.midavel.android.R;
import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebViewFragment;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

import static android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
import static android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED;
import static com.midavel.android.controllers.DrawerLayoutController.DrawerSide.LEFT;
import static com.midavel.android.controllers.DrawerLayoutController.DrawerSide.RIGHT;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Sequences.sequence;

public class DrawerLayoutController implements DrawerLayout.DrawerListener{
    private final SliderContext activity;
    private final DrawerLayoutWebView drawerLayout;
    private Option<WebViewFragment> leftFragment = none();
    private Option<WebViewFragment> rightFragment = none();
    private boolean isExistLeftDrawer;
    private boolean isExistRightDrawer;
    private boolean userLockLeftDrawer;
    private boolean userLockRightDrawer;
    /**
     * Set when a close is posted and cleared in onDrawerClosed, so repeated closeDrawers calls
     * post only one close.
     */
    private volatile boolean isClosing = false;
    /**
     * A PublishSubject, so subscribers get only events emitted after they subscribe.
     */
    private final Subject<String, String> onDrawerSatateChanged = PublishSubject.create();


    public DrawerLayoutController(SliderContext activity){
        this.activity = activity;
        this.drawerLayout = activity.getDrawerLayout();
        // Callbacks start as soon as the controller is built; until fragments are set, the open
        // and close callbacks find none and skip the resume and pause steps.
        this.drawerLayout.addDrawerListener(this);
    }

    public WebViewFragment getLeft(){
        return leftFragment.getOrNull();
    }

    public WebViewFragment getRight(){
        return rightFragment.getOrNull();
    }

    //не null значения
    public Iterable<WebViewFragment> fragments(){
        // Left comes before right and an absent side is skipped, so the list holds zero, one or
        // two fragments.
        return sequence(leftFragment, rightFragment)
                .filter(Option::isDefined)
                .map(Option::get)
                .toList();
    }

    /**
     * Only drops the references; the fragments are neither paused nor closed here.
     */
    public void removeFragments(){
        setLeftFragment(none());
        setRightFragment(none());
    }

    public void setLeftFragment(Option<WebViewFragment> menuFragment){
        leftFragment = menuFragment;
    }

    public void setRightFragment(Option<WebViewFragment> menuFragment){
        this.rightFragment = menuFragment;
    }

    public void setUserLockLeftDrawer(boolean userLockLeftDrawer){
        this.userLockLeftDrawer = userLockLeftDrawer;
    }

    public void setUserLockRightDrawer(boolean userLockRightDrawer){
        this.userLockRightDrawer = userLockRightDrawer;
    }

    public void enableLeftDrawer(boolean enableLeftDrawer){
        isExistLeftDrawer = enableLeftDrawer;
    }

    public void enableRightDrawer(boolean enableRightDrawer){
        isExistRightDrawer = enableRightDrawer;
    }

    public void openLeft(){
        if(isExistLeftDrawer){
            // Any lock mode other than LOCK_MODE_UNLOCKED counts as locked and blocks opening.
            if(!isDrawerLocked(LEFT)){
                openDrawer(LEFT);
            }
        }
    }

    public void openRight(){
        if(isExistRightDrawer){
            if(!isDrawerLocked(RIGHT)){
                openDrawer(RIGHT);

            }
        }
    }

    public boolean isOpenLeft(){
        return isOpenDrawer(LEFT);
    }

    public boolean isOpenRight(){
        return isOpenDrawer(RIGHT);
    }

    public void unlockLeftDrawer(boolean enable){
        // All three conditions must hold to unlock; for example, enable true with the user lock
        // set still locks the drawer closed.
        if(isExistLeftDrawer && !userLockLeftDrawer && enable){
            unlockSpecificDrawer(LEFT);
        }else{
            lockSpecificDrawer(LEFT);
        }
    }

    public void unlockRightDrawer(boolean enable){
        if(isExistRightDrawer && !userLockRightDrawer && enable){
            unlockSpecificDrawer(RIGHT);
        }else{
            lockSpecificDrawer(RIGHT);
        }
    }

    public void closeDrawers(){
        // Closes only when some drawer is open and no close is pending; the open state is read on
        // the calling thread.
        if(!isClosing && (isOpenLeft() || isOpenRight())){
            isClosing = true;
            // closeDrawers shuts both sides at once; the first onDrawerClosed clears the pending
            // flag.
            activity.runOnUiThread(drawerLayout::closeDrawers);
        }
    }

    public void lockDrawers(){
        lockSpecificDrawer(LEFT);
        lockSpecificDrawer(RIGHT);
    }

    /**
     * The same rule as unlockLeftDrawer and unlockRightDrawer with enable true, applied to both
     * sides.
     */
    public void unlockDrawers(){
        if(isExistLeftDrawer && !userLockLeftDrawer){
            unlockSpecificDrawer(LEFT);
        }else{
            lockSpecificDrawer(LEFT);
        }
        if(isExistRightDrawer && !userLockRightDrawer){
            unlockSpecificDrawer(RIGHT);
        }else{
            lockSpecificDrawer(RIGHT);
        }
    }

    private void lockSpecificDrawer(DrawerSide side){
        // The side maps to its view through the activity; locked closed keeps the drawer shut
        // against swipes.
        activity.runOnUiThread(() ->
                drawerLayout.setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, activity.getDrawerView(side)));
    }

    private void unlockSpecificDrawer(DrawerSide side){
        activity.runOnUiThread(() ->
                drawerLayout.setDrawerLockMode(LOCK_MODE_UNLOCKED, activity.getDrawerView(side)));
    }

    private void openDrawer(DrawerSide side){
        activity.runOnUiThread(() -> drawerLayout.openDrawer(activity.getDrawerView(side)));
    }

    private boolean isDrawerLocked(DrawerSide side){
        return drawerLayout.getDrawerLockMode(activity.getDrawerView(side)) != LOCK_MODE_UNLOCKED;
    }

    private boolean isOpenDrawer(DrawerSide side){
        return drawerLayout.isDrawerOpen(activity.getDrawerView(side));
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset){
        // Fires many times during a drag, so subscribers get a burst of "Slide" strings.
        onDrawerSatateChanged.onNext("Slide");
    }

    @Override
    public void onDrawerOpened(View drawerView){
        // The side is found by view id; a drawer view with any other id gives none, and nothing is
        // resumed.
        Fn.ifSome(getWebViewFragmentByDrawerSide(drawerView), WebViewFragment::resumeWeb);
        onDrawerSatateChanged.onNext("Opened");
    }

    @Override
    public void onDrawerClosed(View drawerView){
        Fn.ifSome(getWebViewFragmentByDrawerSide(drawerView), WebViewFragment::pauseWeb);
        onDrawerSatateChanged.onNext("Closed");
        // Cleared after each close so a later closeDrawers can post again.
        isClosing = false;
    }

    @Override
    public void onDrawerStateChanged(int newState){
        onDrawerSatateChanged.onNext("StateChanged");
    }

    private Option<WebViewFragment> getWebViewFragmentByDrawerSide(View drawerView){
        Option<WebViewFragment> result = none();
        int id = drawerView.getId();
        // Only the two drawer ids are recognised.
        if(id == R.id.left_drawer){
            result = leftFragment;
        }else if(id == R.id.right_drawer){
            result = rightFragment;

        }
        return result;
    }

    public Observable<String> onDrawerSatateChanged(){
        return onDrawerSatateChanged;
    }

    public enum DrawerSide{
        LEFT, RIGHT
    }
}
