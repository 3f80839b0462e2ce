package com.jallerio.neuriohome.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jallerio.neuriohome.Configs;

import io.branch.referral.Branch;

/**
 * Starts Branch with the live or test key from manifest meta-data, chosen by the configured API
 * domain.
 */
final public class BranchHelper {
    private static Context context = null;

    /**
     * Preferences are read first because the live/test choice depends on Configs.apiDomain.
     */
    public static final void initBranchIo(Context c) {
        // readBranchKey reads this field, so it must be set before that call.
        BranchHelper.context = c;

        // Initialize to configure Jallerio API base URL
        Utils.readPreferences(c);

        // Branch key is from branch account, but we have to toggle between 
        // live and test Branch applications depending on API environment
        Branch.getInstance(c, readBranchKey(Configs.apiDomain.equals("api.neur.io")));
    }

    /**
     * A missing test key falls back to the live key. With no meta-data or no key, the sentinel
     * "bnc_no_value" is returned.
     */
    private static final String readBranchKey(boolean isLive) {
        Bundle bundle = null;
        ApplicationInfo app = null;
        String payload = null;
        String keyName = (isLive) ? ("io.branch.sdk.BranchKey") : ("io.branch.sdk.BranchKey.test");

        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            bundle = app.metaData;

            if (bundle != null) {
                payload = bundle.getString(keyName);
                payload = (payload != null || isLive) ? (payload) : (bundle.getString("io.branch.sdk.BranchKey"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            //no-op
        }

        payload = (payload != null) ? (payload) : ("bnc_no_value");
        return payload;
    }
}
