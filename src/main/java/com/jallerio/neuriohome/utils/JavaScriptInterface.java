/*
 * Bridge object whose @JavascriptInterface methods can be called from page script in a WebView. It
 * lets the page open an appliance's training screen in the hosting activity.
 */
package com.jallerio.neuriohome.utils;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.ApplianceActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStatus;

public class JavaScriptInterface {
    private Activity activity;

    // Instantiate the interface and set the activity
    public JavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setSavingComplete(String n) {

    }

    /**
     * Looks up the appliance status in CurrentData by id. When none is found, for example for an
     * unknown id, a toast is shown instead of opening the screen.
     */
    @JavascriptInterface
    public void loadTrainingForApplianceId(String applianceId){
        Intent applianceIntent = new Intent(activity, ApplianceActivity.class);

        ApplianceStatus as = CurrentData.getApplianceStatus(applianceId);
        if (as != null) {
            applianceIntent.putExtra("SELF_APPLIANCE", as.appliance);
            activity.startActivity(applianceIntent);
            activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
        }
        else {
            Toast.makeText(activity, "Oops!... Cannot open training for this appliance", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void setLoadingDone(String n) {

    }

}
