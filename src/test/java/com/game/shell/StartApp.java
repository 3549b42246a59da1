/*
 * Starts MainActivity under Robolectric, waits for its config step, and gives MainActivityTest
 * helpers that find views by type and read the window colour; its own test prints the screen that
 * results. startUntilReady polls up to 200 times, sleeping 50 ms of real time and then running the
 * main looper's pending tasks, and stops once the splash TextView is no longer visible. After
 * about 10 seconds it returns the controller anyway, with the text still showing.
 */
package com.game.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start on its host: runs the real MainActivity as the host does and prints its screen.
 *  Run by name (see README); the plain test run leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts MainActivity through its lifecycle and lets its config step finish. */
    static ActivityController<MainActivity> startUntilReady() throws InterruptedException {
        // setup carries the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 200 && view(controller.get(), TextView.class).getVisibility() == View.VISIBLE; i++) {
            // The real sleep gives time to work that does not run on the paused main looper, and
            // idle then runs whatever it posted to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /** The activity's view of the given type, in the layout that onCreate builds. */
    static <T extends View> T view(Activity activity, Class<T> type) {
        ViewGroup layout = layout(activity);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only direct children are searched and the first match wins, so a nested view or a
            // second view of the same type is never returned.
            if (type.isInstance(layout.getChildAt(i))) return type.cast(layout.getChildAt(i));
        }
        // Callers that use the result directly fail with a NullPointerException if the type is
        // missing.
        return null;
    }

    static ViewGroup layout(Activity activity) {
        // The first child of the content frame is the layout that onCreate set as the content
        // view.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static int background(Activity activity) {
        // The cast holds only while the decor view's background is a ColorDrawable.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test public void start() throws InterruptedException {
        MainActivity activity = startUntilReady().get();
        System.out.println("orientation: " + (activity.getRequestedOrientation()
            == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
        // Masking off the alpha byte prints six hex digits, for example #1a1a2e.
        System.out.printf("background: #%06x%n", background(activity) & 0xffffff);
        ViewGroup layout = layout(activity);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            System.out.println(child.getClass().getSimpleName() + ": "
                + (child.getVisibility() == View.VISIBLE ? "shows" : "hidden"));
        }
        // Shows the last URL the WebView was asked to load, which is local or from the platform
        // depending on the config step.
        System.out.println("WebView loaded: " + shadowOf(view(activity, WebView.class)).getLastLoadedUrl());
    }
}
