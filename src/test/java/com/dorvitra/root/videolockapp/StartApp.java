/*
 * Runs the app's start as a launcher would and prints where it lands, instead of asserting. It
 * starts from the manifest's launch intent and builds each activity whose intent names a
 * component. It then pops the next intent the app started, until none is left. Finally it prints
 * the visible text of the showing dialog, or else of the last screen. It does not use HostSetup,
 * so the app starts with Robolectric's fresh state.
 */
package com.dorvitra.root.videolockapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): does the host's part only. It resolves the manifest's launcher
 * activity, starts it as the launcher does, follows the screens the app itself opens, and prints
 * the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (intent != null) {
            // Intents with no component here are the system's own (the permission request).
            if (intent.getComponent() != null) {
                Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // `setup()` runs the activity's create-to-resume path, which may itself start the
                // next screen that the loop picks up.
                shown = Robolectric.buildActivity(next, intent).setup().get();
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog still showing takes precedence over the activity beneath it.
        boolean onDialog = dialog != null && dialog.isShowing();
        System.out.println("== " + shown.getClass().getSimpleName() + (onDialog ? ", dialog:" : ":"));
        print(onDialog ? dialog.getWindow().getDecorView() : shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree. Text is printed in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
