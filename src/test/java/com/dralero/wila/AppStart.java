/*
 * Runs the app from its launcher activity, prints the visible texts of each screen, and saves each
 * screen as an image. The flow is fixed: start the Graph server, open the launcher activity, tap
 * login, accept the terms dialog, then build whichever activity sign-in asked to start. show()
 * prints and saves an activity's window, and print() prints a dialog's window. Both walk the view
 * tree through printTexts(). save() may fail where native graphics are not available; it then
 * prints the error instead of stopping the run.
 */
package com.dralero.wila;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: starts the manifest's launcher activity under
 * Robolectric with the stand-ins, prints what the screen shows, signs in and prints the next
 * screen. Screens are saved as PNGs under target/screens when native graphics run here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server must run first, because startGraph() sets the wila.graph.url property that
        // the app's calls are pointed at.
        TestSession.startGraph();
        // Builds a MAIN/LAUNCHER intent limited to this package, so the package manager resolves
        // the manifest's launcher activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Turns the intent into an explicit one naming the resolved activity, so the activity
        // built below receives a concrete component.
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity; setup()
        // takes it through create, start and resume.
        Activity signIn = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Runs the main looper's queued work five times, so posted UI updates land before the
        // texts are read.
        TestSession.idle();
        show(signIn);

        signIn.findViewById(R.id.login_button).performClick();
        // The login tap is expected to open the terms dialog; the cast below fails if the latest
        // dialog is not an AlertDialog.
        Dialog terms = ShadowDialog.getLatestDialog();
        print("Dialog", terms.getWindow().getDecorView());
        ((AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();

        // Robolectric only records started activities, so the intent sign-in fired is read back
        // here and its class is built by hand.
        Intent next = shadowOf(signIn).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TestSession.idle();
        show(main);
    }

    private static void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        print(activity.getClass().getSimpleName(), root);
        save(activity.getClass().getSimpleName(), root);
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        printTexts(root);
    }

    /**
     * Depth-first walk in child order that skips a view that is not VISIBLE, together with its
     * whole subtree, and leaves out empty texts.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Lays the window out at a fixed 480x800 size before drawing, because it has not been laid out
     * for a real screen. The catch covers a missing native library and drawing errors as well as
     * file errors.
     */
    private static void save(String name, View root) {
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative, so it resolves against the working directory of the run.
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  (saved target/screens/" + name + ".png)");
        } catch (IOException | RuntimeException | UnsatisfiedLinkError e) {
            System.out.println("  (no PNG: " + e + ")");
        }
    }
}
