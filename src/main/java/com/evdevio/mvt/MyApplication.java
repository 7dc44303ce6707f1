/*
 * Sets up ACRA crash reporting when the application's base context is attached, before
 * Application.onCreate. Reports go out silently as JSON by HTTP POST to the address in the
 * acra_uri resource, and the reporter is switched off right after init.
 */
package com.evdevio.mvt;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

public class MyApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // A configuration error is printed and startup goes on without ACRA.
        try {
            ACRAConfiguration config = new ConfigurationBuilder(this)
                    .setHttpMethod(HttpSender.Method.POST)
                    .setReportType(HttpSender.Type.JSON)
                    .setFormUri(StringGetter.get(this, R.string.acra_uri))
                    .setReportingInteractionMode(ReportingInteractionMode.SILENT)
                    .build();

            ACRA.init(this, config);
            // Reports stay off until the error reporter is enabled again.
            ACRA.getErrorReporter().setEnabled(false);
        } catch (ACRAConfigurationException e) {
            e.printStackTrace();
        }
    }
}
