/*
 * Applies settings to the shared AppConfig through ParameterResolver. One path runs on the calling
 * thread with an empty JSON object and no progress callback. The other runs on a new thread with
 * server data. The threaded path can show a splash popup loader with a percentage, set by a
 * boolean resource. When the resolver returns, it notifies observers, runs the optional callback
 * and then calls setupInterface, all on the worker thread.
 */
package com.midavel.android.app_config;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.log.Logger;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

public class AppConfigInitializer {
    private static final Logger LOGGER = new Logger(AppConfigInitializer.class.getSimpleName());

    private final AppConfig appConfig;
    private final SliderContext context;
    private final SplashScreenController splashScreenController;

    public AppConfigInitializer(SliderContext context,
                                AppConfig appConfig,
                                SplashScreenController splashScreenController) {
        this.context = context;
        this.appConfig = appConfig;
        this.splashScreenController = splashScreenController;
    }

    public void applyAppPreset() {
        new ParameterResolver(this.context).applyServerConfig(appConfig, new JSONObject(), Option.none());
    }

    public void asyncApplyServerConfig(JSONObject appSettingsData,
                                       final Fn.VoidProcedure callback) {
        // Read once on the calling thread and captured by the worker lambda.
        boolean showProgress =
                context.getResources().getBoolean(R.bool.showAppConfigApplicationProgress);
        if (showProgress) {
            splashScreenController.showPopupLoader("0%");
        }
        new Thread(() -> {
            new ParameterResolver(context).applyServerConfig(appConfig, appSettingsData,
                    Option.some((ParameterResolver.ProgressCallback) progress -> {
                if (showProgress) {
                    // Progress is a fraction. For example, 0.423 becomes ceil(42.3) = 43 and is
                    // shown as "43%". The loader text is set from the worker thread.
                    splashScreenController.setPopupLoaderText(
                            String.format("%s%%", (int) Math.ceil(progress * 100f)));
                }
            }));

            LOGGER.log("AppConfig: settings were read successfully");
            // Order matters: observers see the finished config before the callback runs and before
            // setupInterface is called.
            appConfig.notifyConfigurationObservers();

            if (callback != null) {
                callback.call();
            }
            context.setupInterface();

        }).start();
    }
}
