/*
 * Opens the app's launch activity and, when asked, the activity that a chosen list row starts,
 * printing each screen's visible text and saving a 480 by 800 PNG of it. open builds the activity
 * from the intent's component class, waits for its services, then prints and draws the decor view.
 * print walks the view tree depth first.
 */
package com.zalvania.lgunafflma;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a launcher would: it opens the manifest's MAIN/LAUNCHER
 * activity, prints what the screen shows and saves it as target/start.png. With -Dchoose=TITLE it
 * then taps that row and does the same for the screen that opens (target/chosen.png).
 * Run: mvn -B test -Dtest=StartApp [-Dchoose="Morning Sounds"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        // Resolves the MAIN/LAUNCHER activity through the package manager; open needs the
        // component that this intent carries.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = open(launch, "start");
        String choice = System.getProperty("choose");
        if (choice != null) {
            // The content view's first child is cast to ListView, so any other view there throws
            // ClassCastException.
            ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are compared by toString, so the property value must equal that string
                // exactly.
                if (choice.equals(list.getItemAtPosition(i).toString())) {
                    // A click with a null view still fires the item click listener for position i,
                    // and the intent that this starts is taken from the shadow and opened.
                    list.performItemClick(null, i, 0);
                    open(shadowOf(activity).getNextStartedActivity(), "chosen");
                    return;
                }
            }
            // A choose value with no matching row fails the run.
            throw new AssertionError("No row " + choice);
        }
    }

    private static Activity open(Intent intent, String name) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup brings the activity to the resumed state before it is printed and drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.awaitServices();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        print(root);
        // Measured and laid out at exactly 480 by 800, the bitmap's size, because the decor view
        // has no real window to size it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are skipped, so only shown text is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
