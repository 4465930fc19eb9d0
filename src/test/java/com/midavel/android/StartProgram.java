package com.midavel.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.midavel.site.SiteServer;
import com.roughike.bottombar.BottomBarTab;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start command (README): starts the site stand-in, launches App and the launcher
 * under Robolectric, logs in through the accounts list's login form as a user would, runs the
 * main looper, prints what the screen holds and draws the window into target/start-screen.png. Not part of the test run.
 * Settings: start.site (a portal already running; default: the stand-in, on site.port with
 * site.data and site.sitemap), start.login and start.password (demo), start.activity
 * (TabActivity or OldMenuActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // Empty means no outside portal: the local site is started and stopped here.
        String given = System.getProperty("start.site", "");
        // Null when an outside portal is given; only a site started here is stopped at the end.
        SiteServer site = given.isEmpty() ? StartRun.startSite() : null;
        URL server = site != null ? site.url() : new URL(given);
        // Any other value of start.activity, or none, gives TabActivity.
        Class<? extends AppActivity> launcher = "OldMenuActivity".equals(System.getProperty("start.activity"))
                ? OldMenuActivity.class : TabActivity.class;

        ActivityController<? extends AppActivity> controller = StartRun.launch(launcher);
        AppActivity activity = controller.get();
        // a first launch shows the accounts list, whose login form is filled in as a user would
        StartRun.logIn(activity, server.toString(), System.getProperty("start.login", "demo"),
                System.getProperty("start.password", "demo"));
        StartRun.runUntilStarted(activity);
        // The bottom bar only exists for a tab site map shown by TabActivity; OldMenuActivity
        // would never reach it.
        if (activity.siteMap.get().isTabInterface() && launcher == TabActivity.class) {
            StartRun.runUntil("the bottom bar", () -> activity.getNavigatorStack().isBottomBarInitialized());
        }
        // A fixed second of looper time lets late views and page loads settle before the screen is
        // read.
        long settled = System.currentTimeMillis() + 1000;
        StartRun.runUntil("a second more", () -> System.currentTimeMillis() > settled);

        System.out.println("portal: " + server + (site != null ? " (site stand-in, data " + site.data() + ")" : ""));
        System.out.println("activity: " + launcher.getSimpleName() + ", "
                + (activity.siteMap.get().isTabInterface() ? "tab" : "drawer") + " site map, splash "
                + (activity.mSplashController.isShow() ? "shown" : "hidden"));
        print("page", activity.findViewById(R.id.navigator_container));
        print("tab bar", activity.findViewById(R.id.bottom_bar_container));
        // a closed drawer is hidden, but its page is there
        for (View drawer : new View[]{activity.findViewById(R.id.left_drawer), activity.findViewById(R.id.right_drawer)}) {
            String where = (drawer.getId() == R.id.left_drawer ? "left" : "right") + " drawer"
                    + (drawer.getVisibility() == View.VISIBLE ? "" : " (closed)");
            // The drawer's children are printed one by one so print's visibility check cannot drop
            // the whole closed drawer.
            for (int i = 0; i < ((ViewGroup) drawer).getChildCount(); i++) {
                print(where, ((ViewGroup) drawer).getChildAt(i));
            }
        }

        View window = activity.getWindow().getDecorView();
        // Needs a laid-out window: a zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Relative to the working directory; the target folder must already exist or the stream
        // cannot be opened.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the window: " + png.getAbsolutePath());

        controller.pause().stop().destroy();
        if (site != null) {
            site.stop();
        }
    }

    /**
     * The texts, tabs and web views shown inside the view, each on a line.
     */
    private static void print(String where, View view) {
        // A hidden view is skipped with everything inside it.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Order matters: WebView and BottomBarTab are view groups too, so they are tested before
        // the generic group case.
        if (view instanceof WebView) {
            System.out.println(where + ": web view " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof BottomBarTab) {
            BottomBarTab tab = (BottomBarTab) view;
            System.out.println(where + ": tab \"" + tab.getTitle() + "\"" + (tab.isActive() ? " (selected)" : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(where + ": text \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(where, group.getChildAt(i));
            }
        }
    }
}
