/*
 * Hosts a WebView showing the appliance usage breakdown or appliance profile web pages, signed in
 * through access token and location query parameters. Views, URL and load state live in static
 * fields, so static methods such as reloadPage and switchPage act on whichever view onCreateView
 * built last. Before that view exists, they do nothing but possibly log a warning. A
 * pull-to-refresh spinner doubles as the loading indicator. It shows while no page has loaded and
 * this tab is the selected one, and it clears when a page finishes or the page script reports the
 * profile view is done.
 */
package com.jallerio.neuriohome.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.utils.JavaScriptInterface;
import com.jallerio.neuriohome.utils.Utils;

public class AppliancesFragment extends Fragment implements MainActivity.PageChangeListener {

    public enum Page {
        APPLIANCES_PROFILE, USAGE_BREAKDOWN
    }

    private static final String TAG = AppliancesFragment.class.getName();
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Endpoints are appended to the base URL and also searched for in the current URL to tell
     * which page is loaded.
     */
    private static final String APPLIANCE_PROFILE_ENDPOINT = "#webview/settings/appliance_profile";
    private static final String DEFAULT_ENDPOINT = "#webview/appliances/usage/cycle";

    private static final String BASEURL_QA = "https://qa.home-energy.example/";
    private static final String BASEURL_DEV = "https://dev.home-energy.example/";
    private static final String BASEURL_PRODUCTION = "https://my.home-energy.example/";
    private static final String BASEURL_STAGING = "https://staging.home-energy.example/";

    /**
     * Static, so shared by every instance and kept after the view is destroyed until the next
     * onCreateView replaces them.
     */
    private static View rootView;
    private static WebView webview;
    private static SwipeRefreshLayout pullToRefreshLayout;

    private static Context context;
    private static AppliancesFragment self;

    private static String currentEndpoint = "";
    private static String url = "";

    /**
     * Together these drive refreshProgressBar; onPageChanged sets the first, and page loads and
     * reloads set the second.
     */
    private static boolean currentlyVisible;
    private static boolean isWebViewLoaded;

    /**
     * Reuses the stored instance through Utils.attachFragmentToActivity when there is one and the
     * activity already has fragments. Otherwise it creates a new instance with the section number
     * in its arguments. Either way, self is replaced by the result.
     */
    public static AppliancesFragment instance(int sectionNumber, Activity activity) {

        if (self != null && Utils.activityHasFragments(activity)) {
            self = (AppliancesFragment) Utils.attachFragmentToActivity(activity, self, sectionNumber, ARG_SECTION_NUMBER);
        } else {
            self = new AppliancesFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            self.setArguments(args);
        }
        return self;
    }

    public AppliancesFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        try {
            rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        } catch (InflateException ex) {
            Toast.makeText(context, context.getResources().getString(R.string.error_cannot_load_usage_breakdown), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error inflating usage breakdown webview page", ex);
            // On inflate failure the user gets a toast and the base Fragment view is returned,
            // leaving the static view fields as they were.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        Utils.readPreferences(context);

        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPage();
            }
        });

        // Runs before the WebView is set up, so the spinner shows at once if the tab is visible
        // and no earlier load set the loaded flag.
        refreshProgressBar();

        webview = (WebView) rootView.findViewById(R.id.webView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Returning true consumes long presses so the WebView's default long-press handling does
        // not run; haptic feedback is turned off with it.
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webview.setHapticFeedbackEnabled(false);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Toasts only while attached, because the fragment's getResources needs an
                // activity.
                if (AppliancesFragment.this.isAdded()) {
                    Toast.makeText(context, getResources()
                            .getString(R.string.toast_failure_load_webView), Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links go to whatever app handles ACTION_VIEW; returning false lets the
                // WebView load every other URL itself.
                if (url != null && url.startsWith("mailto:")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any finished page counts as loaded and ends the spinner.
                isWebViewLoaded = true;
                refreshProgressBar();
            }
        };

        webview.setWebViewClient(webViewClient);
        // Exposed to page script as AndroidInterface; only setLoadingDone is overridden here.
        webview.addJavascriptInterface(new JavaScriptInterface(getActivity()) {
            @Override
            @JavascriptInterface
            public void setLoadingDone(String view){
                // Only the "appliance-profile" page ends the spinner from script. JavaScript
                // interface calls arrive off the UI thread, so the view change is posted to it;
                // once the fragment is detached there is no activity to post to.
                final Activity activity = AppliancesFragment.this.getActivity();
                if(view.equals("appliance-profile") && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }, "AndroidInterface");
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output is copied to the debug log with its source and line.
                Log.d(TAG, "WebView: " + consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Every newly created view starts on the usage breakdown page, whatever page was shown
        // before.
        setUrl(false, null, DEFAULT_ENDPOINT);
        Log.d(TAG, "going to call endpoint: " + currentEndpoint);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the tab becomes visible it locks the activity to portrait, asking only when
        // the orientation differs.
        if (isVisibleToUser) {
            final Activity activity = getActivity();
            if (activity != null) {
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }

    @Override
    public void onPageChanged(int page, int selectedPage) {
        // Visible only when this fragment's page index is the selected one.
        currentlyVisible = page == selectedPage;
        refreshProgressBar();
    }

    private static void refreshProgressBar() {
        if (pullToRefreshLayout != null) {
            // Shows while no page has finished loading and the tab is visible; with no layout yet,
            // it does nothing.
            pullToRefreshLayout.setRefreshing(!isWebViewLoaded && currentlyVisible);
        }
    }

    public static void reloadPage() {
        if (webview != null && webview.getUrl() != null) {
            url = webview.getUrl();
            if (!url.contains("accessToken") && !url.contains("locationId")) {
                url += String.format("?accessToken=%s&locationId=%s", Configs.accessToken, Configs.locationId);
            }
            // Reset before loading so refreshProgressBar shows the spinner until onPageFinished.
            isWebViewLoaded = false;
            setUrl(false, null, null);
            refreshProgressBar();
        } else {
            Log.w(TAG, "Reload of page requested but webView or its content url is null");
        }
    }

    /**
     * With a null endpoint, loads the url field unchanged, which reloadPage relies on; otherwise
     * rebuilds url. includeCustomToken selects customToken over Configs.accessToken.
     */
    private static void setUrl(boolean includeCustomToken, String customToken, String endpoint) {
        if (rootView != null && webview != null) {
            if (endpoint != null) {
                currentEndpoint = endpoint;
                String accessToken = includeCustomToken ? customToken : Configs.accessToken;
                String query = String.format("?showNav&accessToken=%s&locationId=%s", accessToken, Configs.locationId);

                switch (Configs.apiDomain) {
                    case "api-staging.home-energy.example":
                        url = BASEURL_STAGING;
                        break;
                    case "api-qa.home-energy.example":
                        url = BASEURL_QA;
                        break;
                    case "api.home-energy.example":
                        url = BASEURL_PRODUCTION;
                        break;
                    default:
                        url = BASEURL_DEV;
                        break;
                }

                url += endpoint + query;
            }
            webview.loadUrl(url);
        } else {
            Log.w(TAG, "Setting of URL requested but WebView is null");
        }
    }

    /**
     * Reloads only when the current URL lacks the target endpoint, unless force is set. A page
     * that has not started loading has no URL yet, so it loads; without a WebView nothing does.
     */
    public static void switchPage(Page page, boolean force) {
        // Needs an instance and a view built by onCreateView; otherwise the call is silently
        // ignored.
        if (self != null && context != null && webview != null) {
            switch(page) {

                case USAGE_BREAKDOWN:
                    if (webview.getUrl() == null || !webview.getUrl().contains(DEFAULT_ENDPOINT) || force) {
                        setUrl(false, null, DEFAULT_ENDPOINT);
                    }
                    break;

                case APPLIANCES_PROFILE:
                    if (webview.getUrl() == null || !webview.getUrl().contains(APPLIANCE_PROFILE_ENDPOINT) || force) {
                        setUrl(false, null, APPLIANCE_PROFILE_ENDPOINT);
                    }
                    break;
            }
        }
    }

    /**
     * Switches only when the current URL lacks the page's endpoint.
     */
    public static void switchPage(Page page) {
        switchPage(page, false);
    }
}
