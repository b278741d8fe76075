/*
 * Runs the app's start-up path without a device and reports what each screen shows. main runs this
 * class through JUnit, so the RobolectricTestRunner annotation builds the application before
 * start() runs. start() takes the launcher intent from the package manager and builds the activity
 * it names. It then waits for that activity to start another one and repeats, for at most five
 * screens. print() writes each screen's visible texts and, only under native graphics, a 720 by
 * 1280 PNG.
 */
package ru.lornelix.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app as Android does, GlobalApplication and the
 * manifest's launcher activity under Robolectric, follows each screen it opens and prints it.
 * Not a test: surefire does not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Native graphics mode is set only for the two x86-64 architecture names; on any other
        // architecture only texts are printed.
        String arch = System.getProperty("os.arch");
        // Robolectric's native graphics runtime has no Linux arm64 library.
        if (arch.equals("amd64") || arch.equals("x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE");
        // A server that fails to start is only reported, and the run goes on with whatever it can
        // reach.
        try {
            server.InspectionServer.start();
        } catch (Exception e) {
            System.out.println("server replacement not started here: " + e);
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The server is stopped whatever the result, and the exit code is 0 only when every test
        // passed.
        server.InspectionServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Ends when no further activity was started, when an intent has no component, or after
        // five screens.
        for (int i = 0; intent != null && intent.getComponent() != null && i < 5; i++) {
            // setup() drives the activity through create, start and resume. asSubclass fails fast
            // if the named class is not an Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // The splash holds its screen on a background thread before it routes.
            for (int t = 0; t < 100 && (intent = shadowOf(activity).getNextStartedActivity()) == null; t++) {
                Thread.sleep(100);
                // Runs the tasks the background thread posted, so a posted navigation can start
                // the next activity.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Printed after the wait, so the output shows the screen as it stood when it routed on
            // or gave up.
            print(activity);
        }
    }

    private static void print(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        texts(root);
        // The property is set only in main, so a run through another entry point prints texts
        // alone.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) return;
        // The decor view has no real display, so it is given an exact size before layout and
        // drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Fails if the target folder is missing. A screen class shown twice overwrites its own
        // picture.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png);
    }

    private static void texts(View view) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their text is printed; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
