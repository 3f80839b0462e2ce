/*
 * Renders one page of an onboarding tutorial. setSection picks a Section by name and records it
 * both in fields and in the fragment arguments. onCreateView reads that state to choose between
 * the cover layout and a regular page. Regular pages build string and drawable resource names from
 * the lower-cased section name and look them up at runtime, adding a "_generation" suffix to the
 * screenshot for solar sensors. The nested Section enum also maps a pager position to a page,
 * skipping solar-only pages for non-solar sensors.
 */
package com.jallerio.neuriohome.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.Typefaces;

import java.util.Locale;

public class TutorialPageFragment extends Fragment {
    private static final String ARG_SECTION = "section";
    /**
     * Defaults to false, so a fragment whose section was never set renders as a regular page.
     */
    private boolean isCoverPage = false;
    private String renderedSection;
    private View rootView;
    private LinearLayout layoutFirstPage;
    private TextView textViewWelcome, textViewTitle, textViewDescription, textViewCoverCopy;
    private ImageView imageViewFirstPageArrow, imageViewScreenshot;

    /**
     * The name must match a Section constant exactly, since valueOf is case-sensitive. An unknown
     * name leaves the previous state unchanged, and a null name throws NullPointerException, which
     * is not caught. A valid name is also kept in the arguments, so a fragment the system
     * recreates shows the same section. Returns this so calls can be chained.
     */
    public TutorialPageFragment setSection(String section) {
        try {
            Section parsedSection = Section.valueOf(section);
            isCoverPage = parsedSection == Section.COVER;
            // The lower-cased name becomes the resource suffix, e.g. HISTORY becomes
            // "tutorial_title_history", whatever the device locale.
            renderedSection   = parsedSection.toString().toLowerCase(Locale.ROOT);
            Bundle args = new Bundle();
            // The original name is stored, not the lower-cased one, so the restore in onCreateView
            // can pass it straight back into valueOf.
            args.putString(ARG_SECTION, section);
            setArguments(args);
        } catch (IllegalArgumentException e) {
            // don't set the section
        }
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Recreated by the system (after a rotation or process death), setSection was not called.
        if (renderedSection == null && getArguments() != null) {
            setSection(getArguments().getString(ARG_SECTION));
        }
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_tutorial_page, container, false);

        layoutFirstPage = (LinearLayout) rootView.findViewById(R.id.layoutFirstPage);
        textViewWelcome = (TextView) rootView.findViewById(R.id.textViewWelcome);
        textViewCoverCopy = (TextView) rootView.findViewById(R.id.textViewCoverCopy);

        textViewDescription = (TextView) rootView.findViewById(R.id.textViewDescription);
        textViewTitle = (TextView) rootView.findViewById(R.id.textViewTitle);

        textViewWelcome.setTypeface(Typefaces.get(getActivity(),  "Calibre-Semibold"));
        textViewTitle.setTypeface(Typefaces.get(getActivity(),    "Calibre-Semibold"));

        textViewDescription.setTypeface(Typefaces.get(getActivity(), "Calibre-Light"));
        textViewCoverCopy.setTypeface(Typefaces.get(getActivity(),   "Calibre-Light"));

        imageViewFirstPageArrow = (ImageView) rootView.findViewById(R.id.imageViewFirstPageArrow);
        imageViewScreenshot = (ImageView) rootView.findViewById(R.id.imageViewScreenshot);

        // cover page vs regular page
        layoutFirstPage.setVisibility(isCoverPage                ? View.VISIBLE : View.GONE);
        imageViewFirstPageArrow.setVisibility(isCoverPage        ? View.VISIBLE : View.GONE);
        imageViewScreenshot.setVisibility(isCoverPage            ? View.GONE    : View.VISIBLE);
        textViewDescription.setVisibility(isCoverPage            ? View.GONE    : View.VISIBLE);

        if (!isCoverPage) {
            // Only the screenshot name takes this suffix; title and description resources are
            // shared by solar and non-solar sensors.
            String generation_tag = "";
            try {
                if (CurrentData.isSolar(Configs.sensorId)) { // solar
                    // renderedSection is upper-cased back to the constant name to read its flag.
                    // As the enum is declared, BLIPPY, HISTORY and FORECAST are the solar-specific
                    // pages, so a solar HISTORY page loads "onboarding_history_generation".
                    if (Section.valueOf(renderedSection.toUpperCase(Locale.ROOT)).solarSpecific) {
                        generation_tag = "_generation";
                    }
                }

                // getIdentifier returns 0 when no resource has that name, and getString(0) then
                // throws Resources.NotFoundException, which sends control to the fallback below.
                String pagetitle = getString(getActivity().getResources().getIdentifier("tutorial_title_" + renderedSection, "string", getActivity().getPackageName()));

                String pagedesc = getString(getActivity().getResources().getIdentifier("tutorial_description_" + renderedSection, "string", getActivity().getPackageName()));

                textViewTitle.setText(pagetitle);
                textViewDescription.setText(pagedesc);
                imageViewScreenshot.setImageResource(getActivity().getResources().getIdentifier("onboarding_" + renderedSection + generation_tag, "drawable", getActivity().getPackageName()));
            } catch (Resources.NotFoundException e) {
                // Used when any lookup fails: the title shows the raw suffix, e.g.
                // "history_generation", replacing a title already set if only the later lookups
                // failed.
                textViewTitle.setText(renderedSection + generation_tag);
                textViewDescription.setText("no copy found");
            }
        } else {
            // The cover uses a fixed title resource rather than a name built from the section.
            String pagetitle = getActivity().getResources().getString(R.string.tutorial_title_cover);
            textViewTitle.setText(pagetitle);
        }

        return rootView;
    }

    /**
     * Declaration order is the page order; getCount and getSection filter it by sensor type.
     */
    public enum Section {
        COVER,
        BLIPPY        (false, true),
        SOLAR_SAVINGS (true),
        HISTORY       (false, true),
        ALWAYSON,
        FORECAST      (false, true),
        NOTIFICATIONS;

        /**
         * Only SOLAR_SAVINGS ends up solarOnly, because the one-argument constructor sets it to
         * true whatever it is passed. solarSpecific marks pages that have a separate solar
         * screenshot.
         */
        public boolean solarOnly = false, solarSpecific = false;
        Section() {}
        Section(boolean solarOnly) {
            this.solarOnly = true;
        }
        Section(boolean solarOnly, boolean solarSpecific) {
            this.solarOnly = solarOnly;
            this.solarSpecific = solarSpecific;
        }

        /**
         * Counts the pages shown for a sensor type: 7 for solar and 6 otherwise, since only
         * SOLAR_SAVINGS is dropped.
         */
        public static int getCount(boolean isSolar) {
            int count = 0;
            for (Section section : values()) {
                if (!section.solarOnly || isSolar) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Walks the constants in order, counting only those visible for the sensor type, and
         * returns the one whose visible position equals index. For a non-solar sensor, index 2
         * skips SOLAR_SAVINGS and yields HISTORY. A negative index, or one at or past getCount,
         * returns null.
         */
        public static Section getSection(int index, boolean isSolar) {
            int count = 0;
            for (int i = 0; i < values().length; i++) {
                if (!values()[i].solarOnly || isSolar) {
                    if (count == index) {
                        return values()[i];
                    } else {
                        count++;
                    }
                }
            }
            return null;
        }
    }
}
