package com.jallerio.neuriohome.activity.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.utils.JavaScriptInterface;

/**
 * The activity which shows the appliance profile page of the web app
 * in a WebView.
 * The web app sends certain messages back to the mobile app through javascript
 * via the JavaScriptInterface class
 */
public class ApplianceProfileActivity extends JallerioActivity {

    private static final String TAG = ApplianceProfileActivity.class.getCanonicalName();
    /**
     * The QA url (qa.neur.io/#webview?accessToken=xxxx&locationId=xxxxx)
     * Note: the hash # should come before ? which may have the variables
     * The route names come directly after the hash (#webview)
     * Variable names and values come after the question mark (?accessToken = xxxx)
     * For multiple variables, the & is used. (#webview?accessToken=xxxx&locationId=xxxx)
     */
    private static final String BASEURL_QA = "https://qa.neur.io/";
    /**
     * The staging url (staging.neur.io/#webview?accessToken=xxxx&locationId=xxxxx)
     * Note: the hash # should come before ? which may have the variables
     * The route names come directly after the hash (#webview)
     * Variable names and values come after the question mark (?accessToken = xxxx)
     * For multiple variables, the & is used. (#webview?accessToken=xxxx&locationId=xxxx)
     */
    private static final String BASEURL_STAGING = "https://staging.neur.io/";
    /**
     * The prod url (my.neur.io/#webview?accessToken=xxxx&locationId=xxxxx)
     * Note: the hash # should come before ? which may have the variables
     * The route names come directly after the hash (#webview)
     * Variable names and values come after the question mark (?accessToken = xxxx)
     * For multiple variables, the & is used. (#webview?accessToken=xxxx&locationId=xxxx)
     */
    private static final String BASEURL_PRODUCTION = "https://my.neur.io/";
    /**
     * The dev url (dev.neur.io/#webview?accessToken=xxxx&locationId=xxxxx)
     * Note: the hash # should come before ? which may have the variables
     * The route names come directly after the hash (#webview)
     * Variable names and values come after the question mark (?accessToken = xxxx)
     * For multiple variables, the & is used. (#webview?accessToken=xxxx&locationId=xxxx)
     */
    private static final String BASEURL_DEV = "https://dev.neur.io/";
    /** The path to the appliance profile component within the web app */
    private static final String DEFAULT_ENDPOINT = "#webview/settings/appliance_profile";
    private WebView webViewApplianceProfile;
    private SwipeRefreshLayout pullToRefreshLayout;
    /**
     * Starts empty. A setUrl call with a null endpoint reloads whatever was last built.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appliance_profile);
        setTopBarTitle(getResources().getString(R.string.activity_location_applianceProfile), FontSize.FONT_REGULAR);

        pullToRefreshLayout = findViewById(R.id.pullToRefreshLayout);
        // The listener is empty. The spinner is stopped only when the page calls setLoadingDone
        // for "appliance-profile".
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });

        webViewApplianceProfile = findViewById(R.id.webViewApplianceProfile);
        // JavaScript must be on for the page to call back through the "AndroidInterface" bridge.
        webViewApplianceProfile.getSettings().setJavaScriptEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                final Context context = ApplianceProfileActivity.this;
                Toast toast = Toast.makeText(context, getResources().getString(R.string.toast_failure_load_webView), Toast.LENGTH_LONG);
                toast.show();
            }

            /**
             * Opens mailto: links in an external app instead of loading them in the WebView
             * @param view The WebView calling this method
             * @param url The url of the link in the WebView
             * @return If the override URL is handled
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                final Context viewContext = view.getContext();
                // A null url falls to the else branch, and any other url returns false so it loads
                // inside the WebView.
                if (url != null && url.startsWith("mailto:")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        viewContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app here handles mail, so the link does nothing.
                    }
                    return true;
                } else {
                    return false;
                }

            }
        };
        webViewApplianceProfile.setWebViewClient(webViewClient);
        // Bridge methods are called off the UI thread, so every view change below is posted with
        // runOnUiThread.
        JavaScriptInterface javascriptInterface = new JavaScriptInterface(this) {
            @Override
            @JavascriptInterface
            public void setSavingComplete(String route) {
                super.setSavingComplete(route);
                // equals is called on route, so the page must send a non-null route. Other routes
                // get only the base handling.
                if (route.equals("appliance-profile")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            /* Screen should go back after saving */
                            onBackPressed();
                        }
                    });
                }

            }

            @Override
            @JavascriptInterface
            public void setLoadingDone(String route) {
                super.setLoadingDone(route);
                if (route.equals("appliance-profile")) {
                    /* Stop Pull to Refresh rotation */
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefreshLayout.setRefreshing(false);
                        }
                    });
                }

            }

        };
        // The page's script calls this name. Renaming it breaks both callbacks.
        webViewApplianceProfile.addJavascriptInterface(javascriptInterface, "AndroidInterface");
        // The first load uses the token from Configs. The spinner is started right after and keeps
        // turning until the page reports loading done.
        setUrl(false, null, DEFAULT_ENDPOINT);
        pullToRefreshLayout.setRefreshing(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.pageVisit("ApplianceProfileActivity");
    }

    /**
     * Creates the customized URL to contact the web app
     * This includes adding the appropriate endpoint (the name for
     * the web app component we want to use), access token and locationId
     * @param useCustomAccessToken true if you want to change the access token
     *                             to a custom value. False to use the value
     *                             from Configs (default)
     * @param customAccessToken An access token which you may wish to change
     *                          to if the default one stored in the application
     *                          is out of date or you want to use another token
     *                          just once without changing the access token used
     *                          in Configs. See useCustomAccessToken
     * @param endpoint The path to the web app component you need to use
     *                 This differs from the actual URL in order to handle
     *                 pointing to routes
     */
    private void setUrl(final boolean useCustomAccessToken, final String customAccessToken, final String endpoint) {

        // Guards calls made before the WebView is bound.
        if (webViewApplianceProfile == null) {
            Log.w(TAG, "Setting of URL requested but WebView is null");
            return;
        }

        if (endpoint != null) {
            /**
             * Set Appliance Profile screen URL
             * Append the accessToken for user authentication
             * Append the locationId to show which location the
             * screen is for
             */
            String variables = String.format("?accessToken=%s&locationId=%s", useCustomAccessToken ? customAccessToken : Configs.accessToken, Configs.locationId);
            // Maps the API host to the matching web app host. Any other domain loads the dev site,
            // and a null apiDomain would throw here.
            switch (Configs.apiDomain) {
                case "api-qa.neur.io":
                    url = BASEURL_QA;
                    break;
                case "api-staging.neur.io":
                    url = BASEURL_STAGING;
                    break;
                case "api.neur.io":
                    url = BASEURL_PRODUCTION;
                    break;
                default:
                    url = BASEURL_DEV;
            }
            // The query goes after the hash route, as the web app's routing expects.
            url += endpoint + variables;
        }
        /**
         * The URL should contain the locationId,
         * endpoint and accessToken values as shown below
         */
        webViewApplianceProfile.loadUrl(url);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }
}
