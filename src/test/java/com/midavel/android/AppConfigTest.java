/*
 * Launches a TabActivity under Robolectric and checks values in its AppConfig that come from the
 * app's bundled settings. It then applies server JSON through the activity's initializer and waits
 * on a latch until each apply has finished. It checks that every registered observer is told even
 * when each removes itself during the notice, and that server values replace bundled ones only for
 * the keys they name.
 */
package com.midavel.android;

import android.graphics.Color;

import com.midavel.android.app_config.AppConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The base_settings and app_settings bound into the activity's AppConfig, server settings
 * over both, the observers told.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private ActivityController<TabActivity> controller;

    @After
    public void stop() {
        // After each test, takes the launched activity through pause, stop and destroy, in that
        // order.
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsFromTheAppAndTheServerReachTheConfigByPriority() throws Exception {
        controller = StartRun.launch(TabActivity.class);
        AppConfig config = controller.get().getAppConfig();

        // app_settings over base_settings; base_settings alone; a type default
        assertEquals(0xFF1E5A96, config.controllerSettings.navigationBarBackground.color);
        assertEquals(Color.WHITE, config.controllerSettings.mainBackground.color);
        assertTrue(config.slider.enableLeft);
        assertEquals("mixed", config.offline.launchMode);
        // Neither settings source gives this key, so it reads as the float default 0; a delta of 0
        // demands an exact match.
        assertEquals(0f, config.buttons.stretchable.mainPositionVertical, 0f);

        // Observers that unregister themselves while the settings thread tells them
        AtomicInteger told = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            config.registerConfigurationObserver(new AppConfig.ConfigurationObserver() {
                @Override
                public void onAppConfigChanged() {
                    told.incrementAndGet();
                    // Each observer removes itself inside its own callback; a final count of 2
                    // shows that removing one during the notice does not skip the other.
                    config.unregisterConfigurationObserver(this);
                }
            });
        }
        CountDownLatch applied = new CountDownLatch(1);
        // The apply runs asynchronously and counts the latch down in the callback, so the test
        // waits up to 20 seconds before reading the config.
        controller.get().mAppConfigInitializer.asyncApplyServerConfig(new JSONObject(
                "{\"controller_settings\": {\"navigation_bar_background\": {\"color\": \"#FF0000\"}}}"),
                applied::countDown);

        assertTrue(applied.await(20, TimeUnit.SECONDS));
        assertEquals(2, told.get());
        assertEquals(Color.RED, config.controllerSettings.navigationBarBackground.color);
        // The server payload changed only the navigation bar colour, so the toolbar colour still
        // holds its bundled value.
        assertEquals(0xFF1E5A96, config.controllerSettings.toolbarBackground.color);

        // A replacement key over the key it deprecates, both from the server
        CountDownLatch replaced = new CountDownLatch(1);
        controller.get().mAppConfigInitializer.asyncApplyServerConfig(new JSONObject(
                "{\"table\": {\"cell_background\": {\"color\": \"#00FF00\"}, \"background_cell_color\": \"#0000FF\"}}"),
                replaced::countDown);

        assertTrue(replaced.await(20, TimeUnit.SECONDS));
        // Both keys arrive in one payload, and the green from cell_background wins over the blue
        // from background_cell_color, so the replacement key takes precedence over the key it
        // deprecates.
        assertEquals(Color.GREEN, config.table.cellBackground.color);
    }
}
