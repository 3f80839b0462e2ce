/*
 * Checks that the About screen's support, terms and policy buttons each end in a browser view
 * intent for the expected address. A click may start an in-app screen instead of the browser.
 * follow runs that screen with the same intent and takes what it starts next, so both routes are
 * judged on the final intent. All three buttons are clicked on one screen instance, and each
 * follow call takes the next started activity in turn.
 */
package com.jallerio.neuriohome.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jallerio.neuriohome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen's support, terms and policy links open in a browser. */
@RunWith(RobolectricTestRunner.class)
public class AboutLinksTest {

    /**
     * Clicks the button and returns the intent the screen started, running it when it is ours
     * (which closes once it has passed the link on).
     */
    private static Intent follow(Activity about, int button) throws Exception {
        about.findViewById(button).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        // A null component means an implicit intent, which is already the browser hand-off, so it
        // is returned unchanged.
        if (started.getComponent() == null) return started;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        // The in-app screen is built with the started intent so it sees the same data and extras.
        // It must be finishing after setup, or it would stay on top instead of passing the link
        // on.
        Activity link = Robolectric.buildActivity(screen, started).setup().get();
        assertTrue(link.isFinishing());
        return shadowOf(link).getNextStartedActivity();
    }

    @Test
    public void linksOpenInABrowser() throws Exception {
        Activity about = Robolectric.buildActivity(AboutJallerioActivity.class).setup().get();
        Intent support = follow(about, R.id.buttonSupport);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(AboutJallerioActivity.SUPPORT_PAGE, support.getDataString());

        Intent terms = follow(about, R.id.buttonTerms);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.jallerio.example/terms", terms.getDataString());

        Intent policy = follow(about, R.id.buttonPolicy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.jallerio.example/privacy", policy.getDataString());
    }
}
