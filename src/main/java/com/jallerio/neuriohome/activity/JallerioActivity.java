/*
 * Base activity that wraps every screen's layout in a vertical column with a fixed-height top bar
 * above the screen's own content, and ties shared data refreshing to the activity lifecycle.
 * setContentView builds the bar: a plain bar carries the logo as an energy-tips button and
 * consumption and generation labels, while a subclass implementing EditableForm gets an edit bar
 * that it finishes in onEditMenuCreated. onStart and onResume resume the shared CurrentData
 * refresh, onResume also hooks Wi-Fi drops to pause or resume it, and onPause unhooks the listener
 * and pauses the refresh. The remaining helpers show, hide and title the bar, and need
 * setContentView to have run first.
 */
package com.jallerio.neuriohome.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.TipsManager;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;

public abstract class JallerioActivity extends FragmentActivity {
    public enum FontSize {
        FONT_REGULAR, FONT_SMALL
    }

    public interface ConnectivityListener {
        void onConnectionNotificationReceived(boolean isConnected);
    }

    @SuppressWarnings("unused")
    private static final String TAG = JallerioActivity.class.getCanonicalName();

    /**
     * Kept so the anonymous click listener can use the activity as a Context for the tips manager
     * and the intent.
     */
    private Activity currentActivity = this;

    private LinearLayout topBar;
    private BroadcastReceiver wifiDropReceiver = null;
    /**
     * Makes the font-scale enlargement in onResume happen once, so repeated resumes don't compound
     * the height.
     */
    private boolean topBarRescaled = false;

    TextView textViewActionBarTitle;
    TextView textViewActionBarConsumption;
    TextView textViewActionBarGeneration;

    ImageView leftButton;
    ImageView energyTipsButton;

    /**
     * True from onResume until onStop, so it stays true while the activity is paused but still
     * visible.
     */
    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.readPreferences(this);
    }

    @Override
    public void setContentView(int resourceId) {
        LinearLayout wholeLayout = new LinearLayout(this);
        wholeLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Editable forms get a bar with an edit button and no logo or stats labels, so those views
        // are looked up only in the other branch.
        boolean isEditableForm = this instanceof EditableForm;
        if (isEditableForm) {
            topBar = (LinearLayout)inflater.inflate(R.layout.sublayout_activity_topbar_edit, null);
        } else {
            topBar = (LinearLayout)inflater.inflate(R.layout.sublayout_activity_topbar, null);

            energyTipsButton = (ImageView) topBar.findViewById(R.id.imageViewJallerioLogo);
            energyTipsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TipsManager tipsManager = TipsManager.getInstance(currentActivity);
                    // Opening the tips screen with no tips would show nothing, so the tap is
                    // ignored until at least one tip exists.
                    if (tipsManager.getTipsCount() > 0) {
                        Intent intent = new Intent(currentActivity, EnergyTipsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.animation_bottom_slide_in, R.anim.animation_hold);
                    }
                }
            });

            textViewActionBarConsumption = (TextView)topBar.findViewById(R.id.textViewActionbarConsumption);
            textViewActionBarGeneration = (TextView)topBar.findViewById(R.id.textViewActionBarGeneration);
            textViewActionBarConsumption.setTypeface(Typefaces.get(this, "Calibre-Semibold"));
            textViewActionBarGeneration.setTypeface(Typefaces.get(this, "Calibre-Semibold"));
        }

        // Inflated with a null root, so it has no layout params until they are set here.
        View activityContent = inflater.inflate(resourceId, null);
        activityContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        leftButton = (ImageView)topBar.findViewById(R.id.imageViewLeftButton);
        leftButton.setImageResource(R.drawable.ic_back);
        leftButton.setVisibility(View.VISIBLE);
        textViewActionBarTitle = (TextView) topBar.findViewById(R.id.textViewActionBarTitle);
        Utils.addToTestActivityLaunchers(this, textViewActionBarTitle);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        wholeLayout.addView(topBar);
        wholeLayout.addView(activityContent);

        // Top bar height is fixed at 60dp
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Must come after addView: a view inflated with a null root has no layout params until the
        // parent assigns default ones. At density 2.0 this gives 120 px.
        topBar.getLayoutParams().height = Math.round(60 * metrics.density);

        super.setContentView(wholeLayout);

        // Runs after the layout is installed so the subclass can wire up the edit bar's button.
        if (isEditableForm) {
            ((EditableForm)this).onEditMenuCreated(topBar);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forces the user info to reload on the next refresh whenever the screen becomes visible
        // again.
        CurrentData.userInfo.flagForceUpdate();
        CurrentData.resumeDataRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isRunning = true;

        if (!Utils.isNetworkAvailable(this)) {
            Utils.showNoWifiAlert(this);
            // Without a network the Wi-Fi listener is not registered and the rest of this method
            // is skipped.
            return;
        } else {
            // Register wifi connectivity change listener if we have access
            ConnectivityListener listener = new ConnectivityListener() {
                @Override
                public void onConnectionNotificationReceived(boolean isConnected) {
                    if (isConnected) {
                        CurrentData.resumeDataRefresh();
                    } else {
                        CurrentData.pauseDataRefresh();
                    }
                }
            };
            wifiDropReceiver = Utils.registerWifiDropListener(this, listener);
        }

        if (topBar != null) {
            float fontScale = getResources().getConfiguration().fontScale;
            // Enlarges the bar's pixel height by the system font scale, so a 120 px bar at scale
            // 1.3 becomes 156 px; scales of 1.0 or below leave the 60dp height as set.
            if (fontScale > 1.0f && !topBarRescaled) {
                ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();
                layoutParams.height = Math.round(layoutParams.height * fontScale);
                topBar.setLayoutParams(layoutParams);
                topBar.invalidate();
                topBarRescaled = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Utils.unregisterWifiDropListener(this, wifiDropReceiver);

        // Pauses through the runnable directly, while resuming goes through
        // CurrentData.resumeDataRefresh.
        CurrentData.dataRefreshRunnable.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        isRunning = false;
    }

    protected boolean isRunning() {
        return isRunning;
    }

    protected View getTopBar() {
        return topBar;
    }

    protected void hideTopBar() {
        topBar.setVisibility(View.GONE);
    }

    protected void showTopBar() {
        topBar.setVisibility(View.VISIBLE);
    }

    protected void setTopBarVisibility(int visibility) {
        topBar.setVisibility(visibility);
    }

    protected void setPageTitle(String pageTitle){ }

    /**
     * In landscape the logo is hidden to leave more width for the title.
     */
    protected void enableTopBarLandscapeMode() {
        topBar.findViewById(R.id.imageViewJallerioLogo).setVisibility(View.GONE);
    }

    protected void disableTopBarLandscapeMode() {
        topBar.findViewById(R.id.imageViewJallerioLogo).setVisibility(View.VISIBLE);
    }

    protected void setBackButtonVisibility(int visibility) {
        leftButton.setVisibility(visibility);
    }

    public void setTopBarTitle(String title, FontSize fontsize) {
        TextView titleBar = (TextView) topBar.findViewById(R.id.textViewActionBarTitle);
        // FONT_SMALL maps to the font_large dimension and any other value to font_xxhuge;
        // getDimension returns pixels, hence COMPLEX_UNIT_PX.
        titleBar.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize ==  FontSize.FONT_SMALL ?
                getResources().getDimension(R.dimen.font_large) :
                getResources().getDimension(R.dimen.font_xxhuge));

        // Editable forms skip the measurement because their bar has no stats box to measure
        // against.
        if(!(this instanceof EditableForm)) {
            int maxCharCount = measureActionBarTitleCharCountLimit(title);
            if(title.length() > maxCharCount) {
                // Keeps the result within the limit including the ellipsis: a 25-character title
                // with a limit of 20 becomes 17 characters plus "...". The max with 0 guards
                // limits under 3, which leave only "...".
                title = title.substring(0, Math.max(maxCharCount-3, 0));
                title = title + "...";
            }
        }
        titleBar.setText(title);
    }

    private int measureActionBarTitleCharCountLimit(String title) {
        TextView titleBar = (TextView) topBar.findViewById(R.id.textViewActionBarTitle);
        LinearLayout statsBox = (LinearLayout) topBar.findViewById(R.id.layoutActionBarConsumption);
        ImageView leftButton = (ImageView) topBar.findViewById(R.id.imageViewLeftButton);
        // Measuring with 0 (UNSPECIFIED) gives the natural width even before layout has run.
        statsBox.measure(0,0);
        leftButton.measure(0,0);

        Rect textBounds = new Rect();

        // bounds of the rendered title, used for the average character width
        titleBar.getPaint().getTextBounds(title, 0, title.length(), textBounds);
        // Integer average width of the title as drawn with the title's paint; an empty title gives
        // 0, which leads to the default of 20 below.
        int averageCharWidth = title.length() > 0 ? textBounds.width() / title.length() : 0;

        int actionBarWidth = (int)Utils.getDeviceScreenWidth(this);
        // Width left for the title: screen width minus the stats box, the back button and four
        // times the button's right padding. With 1080, 300, 120 and padding 10 this is 620 px; at
        // 31 px per character that allows 20 characters.
        int trimmedWidth = actionBarWidth - statsBox.getMeasuredWidth() - leftButton.getMeasuredWidth() - leftButton.getPaddingRight()*4;
        int maxCharCountInActionBar = averageCharWidth > 0 ? trimmedWidth / averageCharWidth : 20;
        // The limit never exceeds 20 characters, however wide the screen.
        return Math.min(20, maxCharCountInActionBar);

    }
}
