/*
 * Shows the trends web pages inside a WebView with pull-to-refresh. setUrl builds the address from
 * a base chosen by Configs.apiDomain, a hash route and a query carrying the access token and
 * location id, then loads it. reloadPage and switchPage reuse setUrl, and onCreateView loads the
 * default route. The WebView, root view, current url and load flag live in static fields so these
 * static methods act on the last view created. isWebViewLoaded is cleared on reload and set in
 * onPageFinished; together with the visibility flag from onPageChanged it drives the refresh
 * spinner.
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.CostCalculator;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.Utils;

import java.text.SimpleDateFormat;

/**
 * History Fragment
 * loads the history pages of the web app into a WebView
 */
public class HistoryFragment extends Fragment implements MainActivity.PageChangeListener {


    /**
     * The fragment argument representing the section number for this fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = HistoryFragment.class.getName();
    /**
     * Web app bases; setUrl picks one from Configs.apiDomain and falls back to the dev base for
     * any other domain.
     */
    private static final String BASEURL_PRODUCTION = "https://my.energyapp.example/";
    private static final String BASEURL_STAGING = "https://staging.energyapp.example/";
    private static final String BASEURL_QA = "https://qa.energyapp.example/";
    private static final String BASEURL_DEV = "https://dev.energyapp.example/";
    /**
     * Hash routes appended to the base, ahead of the query string.
     */
    private static final String SOLAR_SAVING_ENDPOINT = "#webview/trends/energy/solar/cycle";
    private static final String DEFAULT_ENDPOINT = "#webview/trends";

    private static WebView webViewHistory;
    private static HistoryFragment self;
    private static boolean isWebViewLoaded;
    private static boolean currentlyVisible;
    private static Context context;
    private static SwipeRefreshLayout pullToRefreshLayout;
    private static View rootView;
    /**
     * The last URL built or reloaded; setUrl loads it unchanged when called with no route.
     */
    private static String url = "";

    public static HistoryFragment instance(int sectionNumber, Activity activity) {
        // Reattaches the existing instance when the activity already holds fragments; otherwise
        // creates one that carries the section number.
        if (self != null && Utils.activityHasFragments(activity))
            self = (HistoryFragment) Utils.attachFragmentToActivity(activity, self, sectionNumber, ARG_SECTION_NUMBER);
        else {
            self = new HistoryFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            self.setArguments(args);
        }
        return self;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        try{
            rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        } catch (InflateException e) {
            Toast.makeText(context, context.getResources().getString(R.string.error_cannot_load_history), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error inflating history page", e);
            // When the layout cannot inflate, a toast is shown and none of the setup below runs,
            // so the static WebView fields keep their previous values.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        Utils.readPreferences(context);
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Refreshes all cached data and also reloads the page currently shown, keeping its
                // route.
                CurrentData.refreshAll();
                reloadPage();
            }
        });

        refreshProgressBar();

        webViewHistory = (WebView) rootView.findViewById(R.id.webView);
        WebSettings webSettings = webViewHistory.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webViewHistory.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webViewHistory.setOnLongClickListener(new View.OnLongClickListener() {

            // Returning true consumes the long-press, so the WebView's own long-press handling
            // does not run.
            public boolean onLongClick(View v) {
                // consume long-clicks
                return true;
            }
        });
        webViewHistory.setHapticFeedbackEnabled(false);

        WebViewClient webviewClient = new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // isAdded guards getResources, which throws once the fragment is detached.
                if (isAdded()) {
                    Toast.makeText(context, getResources()
                            .getString(R.string.toast_failure_load_webView), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links go to an external app through ACTION_VIEW; returning false for
                // every other URL keeps it loading inside the WebView.
                if (url != null && url.startsWith("mailto:")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Marks the load as done so the spinner started by onCreateView or reloadPage is
                // cleared.
                isWebViewLoaded = true;
                refreshProgressBar();
            }
        };
        webViewHistory.setWebViewClient(webviewClient);
        webViewHistory.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG,
                        "WebView: " + cm.message() + " -- From line "
                                + cm.lineNumber() + " of "
                                + cm.sourceId());
                return super.onConsoleMessage(cm);
            }
        });
        // The first load uses the default trends route and the stored access token.
        setUrl(false, null, DEFAULT_ENDPOINT);
        // log without the query, which carries the access token
        Log.d(TAG, "going to call url: " + url.split("\\?", 2)[0]);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Activity activity = getActivity();
            // Forces portrait whenever this page becomes visible, and does nothing if it is
            // already portrait.
            if (activity != null && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onPageChanged(int pageNumber, int currentPage) {
        // Updates visibility and re-evaluates the spinner, which shows only on the selected page.
        currentlyVisible = pageNumber == currentPage;
        refreshProgressBar();
    }

    private static void refreshProgressBar() {
        if (pullToRefreshLayout == null) return;

        // Spins only while a load is pending and this page is selected; isWebViewLoaded starts
        // false, so the first view spins until onPageFinished.
        pullToRefreshLayout.setRefreshing(!isWebViewLoaded && currentlyVisible);
    }

    public static void reloadPage() {
        if (webViewHistory == null || webViewHistory.getUrl() == null) {
            Log.w(TAG, "Reload of page requested but webView or its content url is null");
        } else {
            // Reuses the address currently shown, including any in-page navigation. The query is
            // appended only when the URL contains neither parameter; a URL holding just one of
            // them is left as it is.
            url = webViewHistory.getUrl();
            if (!url.contains("accessToken") && !url.contains("locationId")) {
                url = url + String.format("?accessToken=%s&locationId=%s", Configs.accessToken, Configs.locationId);
            }
            isWebViewLoaded = false;
            // A null route makes setUrl load url unchanged.
            setUrl(false, null, null);
            refreshProgressBar();
        }
    }

    private static void setUrl(boolean customToken, String customAccessToken, String partialUrl) {
        // Does nothing until onCreateView has created the WebView.
        if (rootView == null || webViewHistory == null) {
            Log.w(TAG, "Setting of URL requested but WebView is null");
            return;
        }
        if (partialUrl != null) {
            // customToken swaps in a token supplied by the caller; every call shown passes false,
            // so Configs.accessToken is used.
            String accessToken = customToken ? customAccessToken : Configs.accessToken;
            String urlParameter = String.format("?accessToken=%s&locationId=%s", accessToken, Configs.locationId);
            switch (Configs.apiDomain) {
                case "api-staging.energyapp.example":
                    url = BASEURL_STAGING;
                    break;
                case "api-qa.energyapp.example":
                    url = BASEURL_QA;
                    break;
                case "api.energyapp.example":
                    url = BASEURL_PRODUCTION;
                    break;
                default:
                    url = BASEURL_DEV;
                    break;
            }
            // Example: with apiDomain set to the QA API and route DEFAULT_ENDPOINT, url becomes
            // the QA base, then #webview/trends, then the query.
            url += partialUrl + urlParameter;
        }
        webViewHistory.loadUrl(url);
    }

    public static void switchPage(final Page tab) {
        // Ignored until an instance exists and onCreateView has set context.
        if (self == null || context == null)
            return;
        switch (tab) {
            case HISTORY_BASE:
                setUrl(false, null, DEFAULT_ENDPOINT);
                break;
            case SOLAR_SAVING_BASE:
                setUrl(false, null, SOLAR_SAVING_ENDPOINT);
                break;
            case SOLAR_SAVING_LAST_CYCLE:
                // Builds year-month-day from the last billing date, and parsing each part as an
                // integer removes zero padding: month 03 and day 05 give the segments 2 and 5.
                String lastDate = String.format("%s-%s-%s",
                        Integer.parseInt(new SimpleDateFormat("yyyy").format(CostCalculator.getLastBillingDate())),
                        Integer.parseInt(new SimpleDateFormat("MM").format(CostCalculator.getLastBillingDate())) - 1, // month is passed zero-based
                        Integer.parseInt(new SimpleDateFormat("dd").format(CostCalculator.getLastBillingDate()))
                );
                setUrl(false, null, SOLAR_SAVING_ENDPOINT + "/" + lastDate);
                break;
            default:
                break;
        }
    }

    /**
     * Targets for switchPage, each mapped to one route.
     */
    public enum Page {
        HISTORY_BASE,
        SOLAR_SAVING_BASE,
        SOLAR_SAVING_LAST_CYCLE
    }
}
