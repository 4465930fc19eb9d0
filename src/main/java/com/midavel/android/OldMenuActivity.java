/*
 * Builds the drawer-based start screen once preparation is done, all on the UI thread. It creates
 * web-view drawer fragments for the configured left and right URLs and sets the drawer locks from
 * the slider config. Then it attaches the fragments, shows the first page (built from a push or
 * the default one) and hides the splash.
 */
package com.midavel.android;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.midavel.android.app_config.AppConfig;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

public class OldMenuActivity extends AppActivity {
    @Override
    public void onPreparationDone() {
        runOnUiThread(() -> {
            // Drawer fragments are created only when the site map has a main entry. The lock
            // settings below apply either way.
            if(!(siteMap.get().getMain() == null))
            {
                Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.LEFT),
                        s -> {
                            WebViewFragment frag = new WebViewFragment();
                            frag.setInitialUrl(s);
                            drawerController.setLeftFragment(Option.some(frag));
                            drawerController.enableLeftDrawer(true);
                        });
                Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.RIGHT),
                        s -> {
                            WebViewFragment frag = new WebViewFragment();
                            frag.setInitialUrl(s);
                            drawerController.setRightFragment(Option.some(frag));
                            drawerController.enableRightDrawer(true);
                        });
            }
            AppConfig.Slider slider = getAppConfig().slider;
            // Each side follows its slider flag, so a side disabled in the config is locked
            // against the user and a side enabled is unlocked.
            drawerController.setUserLockLeftDrawer(!slider.enableLeft);
            drawerController.setUserLockRightDrawer(!slider.enableRight);
            drawerController.unlockLeftDrawer(slider.enableLeft);
            drawerController.unlockRightDrawer(slider.enableRight);
            // Attached in a foreground action and committed allowing state loss, so a commit after
            // the state is saved does not throw. A side with no fragment is left as it is.
            runForegroundAction(() ->{
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fn.ifSome(Option.option(drawerController::getLeft), fragment -> {
                    transaction.replace(R.id.left_drawer, fragment, "left");
                });
                Fn.ifSome(Option.option(drawerController::getRight), fragment -> {
                    transaction.replace(R.id.right_drawer, fragment, "right");
                });
                transaction.commitAllowingStateLoss();
            });

            WebViewPage page;
            Bundle extras = getIntent().getExtras();
            // A launch from a push opens the page built from its message parameters; otherwise the
            // default page is used. A null page means no first page is shown.
            if (extras != null && extras.getBoolean("startedFromPush", false)) {
                page = createPageFromPush(extras.getString("messageParams", ""));
            } else {
                page = createDefaultPage();
            }

            if (page != null) {
                showFirstPage(page);
            }

            // The splash is hidden even when no page was shown.
            mSplashController.hide();
        });
    }



}
