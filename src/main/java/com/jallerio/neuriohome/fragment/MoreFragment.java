/*
 * Builds the More tab: a text list whose rows map by position to activity classes, with a
 * RealtimeFragment child added below it. Tapping a row starts the matching activity with its own
 * transition; the sign-out row logs out through MainActivity and restarts the login screen in a
 * fresh task. MainActivity's page changes and visibility calls are passed on to the child, which
 * exists only once onViewCreated has run.
 */
package com.jallerio.neuriohome.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.EnergyTipsActivity;
import com.jallerio.neuriohome.activity.LoginActivity;
import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.activity.ReferralsActivity;
import com.jallerio.neuriohome.activity.SettingsActivity;
import com.jallerio.neuriohome.activity.settings.AboutJallerioActivity;
import com.jallerio.neuriohome.utils.Utils;

/**
 * The More tab: a list opening Settings, Referrals, Energy tips and About, and signing out, above
 * the live page (RealtimeFragment, a child of this one).
 */
public class MoreFragment extends Fragment implements MainActivity.PageChangeListener {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Request code for Referrals; the activity, not this fragment, starts it, so the result goes
     * to MainActivity.onActivityResult.
     */
    private static final int REQUEST_REFERRALS = 1;

    /**
     * Static, so the fragment outlives a recreated activity and instance() can hand it back.
     */
    private static MoreFragment self;

    private RealtimeFragment realtimeFragment;

    /**
     * Reuses the one instance while the activity holds fragments, like the other tabs. The page
     * changer is not needed here: a Referrals result of 5000 reaches MainActivity, which goes back
     * to the first page itself.
     */
    public static MoreFragment instance(int sectionNumber, Activity activity, MainActivity.ExternalPageChanger externalPageChanger) {
        // The kept instance is reused only when the activity already holds fragments; otherwise a
        // new one is built with the section number in its arguments.
        if (self != null && Utils.activityHasFragments(activity))
            self = (MoreFragment) Utils.attachFragmentToActivity(activity, self, sectionNumber, ARG_SECTION_NUMBER);
        else {
            self = new MoreFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            self.setArguments(args);
        }
        return self;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);

        // The entries in list order, with the screen each one opens.
        final int[] titles = {R.string.more_settings, R.string.more_referrals, R.string.more_energy_tips, R.string.more_about, R.string.more_sign_out};
        // Parallel to titles: index i of both arrays describes the same row, so adding or
        // reordering a row means changing both.
        final Class<?>[] screens = {SettingsActivity.class, ReferralsActivity.class, EnergyTipsActivity.class, AboutJallerioActivity.class, LoginActivity.class};

        String[] entries = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // The strings are resolved each time the view is created, so they follow the current
            // locale.
            entries[i] = getString(titles[i]);
        }

        ListView list = (ListView) rootView.findViewById(R.id.more_list);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = getActivity();
                // The clicked position indexes screens directly; for example, position 2 opens
                // EnergyTipsActivity.
                Intent intent = new Intent(activity, screens[position]);
                // The Class objects are compared by reference, which is exact because each class
                // has one Class object.
                if (screens[position] == LoginActivity.class) {
                    // signing out: the login screen starts a new task, with the email filled in
                    ((MainActivity) activity).logout();
                    intent.setAction(LoginActivity.ACTION_SIGNOUT);
                    // Clearing the task removes the signed-in screens, so Back cannot return to
                    // them; finish() also ends the current activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                    return;
                }
                if (screens[position] == EnergyTipsActivity.class) {
                    activity.startActivity(intent);
                    // The screen slides up from the bottom while the current one holds still; the
                    // early return skips the right-slide below.
                    activity.overridePendingTransition(R.anim.animation_bottom_slide_in, R.anim.animation_hold);
                    return;
                }
                if (screens[position] == ReferralsActivity.class) {
                    // Started from the activity so that the result reaches MainActivity with
                    // REQUEST_REFERRALS.
                    activity.startActivityForResult(intent, REQUEST_REFERRALS);
                } else {
                    activity.startActivity(intent);
                }
                // Settings, Referrals and About all share this right-to-left slide.
                activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The live page is added once; a restored or kept one is used as it is.
        FragmentManager childFragmentManager = getChildFragmentManager();
        // After a configuration change the child FragmentManager restores the live page, so
        // looking it up first avoids adding a second copy.
        realtimeFragment = (RealtimeFragment) childFragmentManager.findFragmentById(R.id.more_realtime);
        if (realtimeFragment == null) {
            // getArguments() holds the section number set in instance(); it is passed on so the
            // live page knows its tab.
            realtimeFragment = RealtimeFragment.instance(getArguments().getInt(ARG_SECTION_NUMBER), getActivity());
            childFragmentManager.beginTransaction().add(R.id.more_realtime, realtimeFragment).commit();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // the live page keeps to portrait while shown
        if (isVisibleToUser && realtimeFragment != null) {
            realtimeFragment.setUserVisibleHint(true);
        }
    }

    @Override
    public void onPageChanged(int fragmentIndex, int activePage) {
        // the live page refreshes and shows its spinner only while this page is the active one
        if (realtimeFragment != null) {
            realtimeFragment.onPageChanged(fragmentIndex, activePage);
        }
    }
}
