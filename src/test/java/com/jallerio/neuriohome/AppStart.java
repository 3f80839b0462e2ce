/*
 * Drives the app through Robolectric from launch to the main screen, recording each screen on the
 * way. run builds each activity from the intent the previous one started, since Robolectric
 * records that intent but does not launch it. Between steps it waits on the main looper through
 * waitFor. show numbers each capture with the shared shots counter, gathers visible texts with the
 * recursive texts walk and draws the window, plus any open dialog, into a PNG.
 */
package com.jallerio.neuriohome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallerio.neuriohome.activity.LoginActivity;
import com.jallerio.neuriohome.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would: the API stand-in with a seed (-Dseed=..., default the example
 * seed), then the launcher screen; given -Demail=... -Dpassword=..., it signs in on the login
 * screen. Each screen reached is printed (its visible texts) and drawn to target/screens/NN-name.png.
 * Not a test: its name is outside Surefire's patterns, so only -Dtest=AppStart runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AppStart extends AppTestSupport {
    /**
     * Captures so far; show increments it before use, so the first screen is saved as
     * 01-MainActivity.png.
     */
    private int shots = 0;

    @Test
    public void run() throws Exception {
        startApi(System.getProperty("seed", SEED));
        String email = System.getProperty("email");
        String password = System.getProperty("password");

        Activity splash = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class))
                .setup().get();
        show(splash);

        // logged out, the splash opens the login screen after 1 s
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent that peekNextStartedActivity only looked at,
        // so the intent is taken exactly once here.
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        show(login);
        // Without both properties the run ends on the login screen.
        if (email == null || password == null) return;

        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        // The password view may wrap its EditText, so editText searches its children for it.
        EditText passwordField = editText(login.findViewById(R.id.passwordField));
        passwordField.setText(password);
        login.findViewById(R.id.buttonSubmit).performClick();
        // Either outcome ends the wait: a started activity means sign-in went through, and an
        // error on the password field means it was refused.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || passwordField.getError() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            show(login); // the error under the password field
            return;
        }

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // let the tabs come up and their first data arrive
        waitFor(() -> main.findViewById(R.id.pager) != null
                && ((ViewGroup) main.findViewById(R.id.pager)).getChildCount() > 0);
        // The deadline is wall-clock time while waitFor keeps running the looper, so the app goes
        // on working for about 5 s of real time before the capture.
        long settle = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > settle);
        show(main);
    }

    /**
     * Depth-first: returns the view itself if it is an EditText, else the first EditText in child
     * order, or null when there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Prints the screen's visible texts (and an open dialog's) and writes its PNG. */
    private void show(Activity activity) throws Exception {
        // E.g. a third capture of LoginActivity is named 03-LoginActivity.
        String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        // A dialog has its own window outside the activity's decor view, so its texts are gathered
        // separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            texts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("=== screen " + name + ": " + String.join(" | ", texts));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) { // its own window, drawn centred over the screen
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            // Centres the dialog: on a 1080-pixel-wide screen a 900-pixel dialog is shifted right
            // by (1080 - 900) / 2 = 90.
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File png = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use; opening the FileOutputStream needs the folder to
        // exist.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== wrote " + png.getAbsolutePath());
    }

    private static void texts(View v, List<String> out) {
        // getGlobalVisibleRect is false when no part of the view is on screen, so texts scrolled
        // out of view are skipped as well.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return; // hidden or off screen
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Password text is printed as one asterisk per character, which keeps its length but
            // not its content.
            CharSequence s = t.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? t.getText().toString().replaceAll(".", "*") : t.getText();
            // Newlines are flattened so that each text stays one entry on the single printed line.
            if (s.length() > 0) out.add(s.toString().replace('\n', ' '));
            if (t.getError() != null) out.add("(error: " + t.getError() + ")");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
