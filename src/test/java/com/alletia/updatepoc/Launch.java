/*
 * Drives MainActivity under Robolectric. After launch builds it, settle and show alternate: settle
 * pumps the main looper until background work and the spinner are done, and show prints each
 * visible window's texts and saves a screenshot. Each tap is found by searching the windows,
 * topmost first and depth first, for a shown TextView with exactly that text. MainActivityTest
 * also calls settle to wait for the app.
 */
package com.alletia.updatepoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app as a phone's launcher would, with Robolectric as its host, and prints and saves
 * the screen (target/screen-N.png) once the app's background work has answered.
 * mvn test -Dtest=Launch [-Dtaps=Instalar,Install] taps, in order, the views that show those texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private int screens;
    /**
     * Toasts already reported, so show prints one only when this count has grown.
     */
    private int toasts;

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        show(activity);

        // An unset property gives one empty entry, which is skipped, so only the first screen is
        // shown.
        for (String text : System.getProperty("taps", "").split(",")) {
            if (text.isEmpty()) {
                continue;
            }
            View view = null;
            for (View window : windows(activity)) {
                // Keeps the first hit, so a matching view in a dialog wins over the same text on
                // the activity beneath it.
                view = view == null ? find(text, window) : view;
            }
            if (view == null) {
                throw new AssertionError("Nothing on the screen shows \"" + text + "\"");
            }
            System.out.println("== tap " + text);
            view.performClick();
            settle(activity);
            show(activity);
        }
    }

    /** Runs the main looper until the update check and any download have answered, 60 s at most. */
    static void settle(MainActivity activity) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Only AsyncTask's shared pool is watched, so work on any other executor or thread does
        // not hold settle back.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 60000;
        // At least one pass runs even when all looks quiet. Each pass runs due main-thread work,
        // then sleeps so pool threads can progress, and after 60 s the loop ends without throwing.
        do {
            looper.idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline
                && (activity.findViewById(R.id.progress).isShown() || tasks.getActiveCount() > 0 || !looper.isIdle()));
    }

    /** The activity's window and the dialogs that show over it, topmost first. */
    private static List<View> windows(MainActivity activity) {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs can stay in Robolectric's shown list, hence this check. Inserting
            // each at index 0 reverses the list's order.
            if (dialog.isShowing()) {
                windows.add(0, dialog.getWindow().getDecorView());
            }
        }
        windows.add(activity.getWindow().getDecorView());
        return windows;
    }

    /** The first shown view in the window that shows the text. */
    private static View find(String text, View view) {
        // isShown also requires visible ancestors, and contentEquals matches only the whole text.
        // Buttons qualify because they are TextViews.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Leaves run no iterations, and children are searched in order, so the earliest match in
        // layout order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(text, ((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void show(MainActivity activity) throws Exception {
        System.out.println("== screen " + screens);
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            // The activity window is always last in the list, so index size-1 labels it and this
            // walk prints it first.
            System.out.println(i == windows.size() - 1 ? "activity:" : "dialog:");
            print(windows.get(i));
        }
        // Only the latest toast's text is printed, so when two toasts appeared since the previous
        // screen, the first goes unprinted.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The returned intent is taken off Robolectric's list, so each start is printed at most
        // once, and only one per call.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            canvas.save();
            // Centres each window on the activity's area; for example, a 280x200 dialog over
            // 320x480 is shifted by (20, 140). Parts beyond the bitmap are cut off.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // The first file is screen-0, and the target folder must already exist or FileOutputStream
        // throws.
        String file = "target/screen-" + screens++ + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            System.out.println("  (spinner)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
