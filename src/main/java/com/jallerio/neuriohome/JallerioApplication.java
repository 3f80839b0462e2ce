/*
 * Runs once per process before any screen is created, starting Branch (which also loads the stored
 * settings), then analytics, then the data cache.
 */
package com.jallerio.neuriohome;

import android.app.Application;

import com.jallerio.neuriohome.neuriowrapper.helper.DataCacher;
import com.jallerio.neuriohome.utils.BranchHelper;

/**
 * The application start: sets up what the screens rely on before any of them is created.
 */
public class JallerioApplication extends Application {
    @Override
    public void onCreate() {
        // The framework's own setup must run before the helpers receive this context.
        super.onCreate();

        // Reads the preferences first (apiDomain picks the Branch key), so the settings are loaded
        // before Analytics takes Configs.username.
        BranchHelper.initBranchIo(this);
        Analytics.init(this);
        DataCacher.init(this);
    }
}
