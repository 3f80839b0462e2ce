/*
 * Shows a swipeable set of tutorial pages whose count and sections depend on whether the current
 * sensor is solar. onCreate computes isSolar before building the pager and dots, since the adapter
 * and PagerDots both take their count from TutorialPageFragment.Section.getCount(isSolar). A page
 * listener moves the selected dot and switches the exit label between skip and done, and the
 * overridden finish picks a slide direction from whether the tutorial has been seen.
 */
package com.jallerio.neuriohome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.customComponents.PagerDots;
import com.jallerio.neuriohome.fragment.TutorialPageFragment;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.Typefaces;

public class TutorialActivity extends JallerioActivity {
    private TextView textViewExit;
    private PagerDots pagerDots;

    private Context context;
    private ViewPager viewPager;

    private boolean isSolar;
    private String[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        setTopBarVisibility(View.GONE);

        context = this;

        // Without valid user info the tutorial is not meant to be shown, and MainActivity is
        // opened instead.
        if (!CurrentData.userInfo.isDataValid()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        isSolar = CurrentData.isSolar(Configs.sensorId);

        viewPager = (ViewPager) findViewById(R.id.viewPagerTutorial);

        populateViewPager();

        pagerDots = (PagerDots) findViewById(R.id.pagerDots);
        pagerDots.setDotCount(TutorialPageFragment.Section.getCount(isSolar));

        textViewExit = (TextView) findViewById(R.id.textViewExit);
        textViewExit.setTypeface(Typefaces.get(this, "Calibre-Light"));
        textViewExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the tutorial has not been seen yet, MainActivity is opened next; otherwise
                // only this activity finishes.
                if (!CurrentData.isTutorialSeen(context)) {
                    startActivity(new Intent(context, MainActivity.class));
                }
                finish();
            }
        });

    }

    private void populateViewPager() {
        final FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each page is a new fragment given the enum name of the section for this position
                // and solar flag.
                return new TutorialPageFragment()
                        .setSection(TutorialPageFragment.Section.getSection(position, isSolar).name());
            }

            @Override
            public int getCount() {
                return TutorialPageFragment.Section.getCount(isSolar);
            }
        };

        // A limit of count minus one keeps every page loaded; with 5 pages the limit is 4.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pagerDots.setSelected(position);
                // The last index switches the label to done; with 5 pages that is position 4, and
                // every other page shows skip.
                if (position == pagerAdapter.getCount() - 1) {
                    textViewExit.setText(getResources().getString(R.string.action_done));
                }
                else {
                    textViewExit.setText(getResources().getString(R.string.action_skip));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // An unseen tutorial leaves with the same forward slide SignupActivity uses to open it; a
        // seen one slides back the other way.
        if (!CurrentData.isTutorialSeen(this)) {
            overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
        }
        else {
            overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
        }
    }
}
