/*
 * Drives the app by hand under Robolectric. It starts MainActivity and, if asked, follows the
 * start screen's list to the screen named by the screen system property. It lets Host run pending
 * work, then prints every visible text in the view tree and renders the window to a PNG. List rows
 * are matched to MainActivity.SCREENS by position, so the walk assumes the list shows those
 * classes in the same order.
 */
package com.belvito.ostcintasucimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: shows the start screen, or with
 * -Dscreen=Audio446411 opens that screen from the start screen as a tap does, then prints the
 * texts on screen and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no screen property, the default empty string skips the whole navigation block and
        // the start screen itself is printed and drawn.
        String screen = System.getProperty("screen", "");
        if (screen.length() > 0) {
            ListView list = (ListView) shown.findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                if (MainActivity.SCREENS[i].getSimpleName().equals(screen)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            // The click only records the intent, which the shadow hands back here; null means no
            // row's class had the requested simple name.
            Intent started = shadowOf(shown).getNextStartedActivity();
            if (started == null) {
                throw new IllegalArgumentException("No screen " + screen + " on the start screen");
            }
            // The recorded intent is passed to buildActivity so the new screen receives the same
            // extras a real tap would give it.
            shown = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        }
        host.run();
        // The screens that load their list through their playlist manager show it once it is done
        final RecyclerView rows = (RecyclerView) shown.findViewById(R.id.recycler);
        if (rows != null) {
            host.runUntil(() -> rows.getChildCount() > 0);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        print(shown.getWindow().getDecorView());
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height, and ARGB_8888 keeps alpha
        // so the PNG holds exactly what the canvas draws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist; PNG is lossless, so the quality 100 changes nothing.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Walks depth-first in child order; a view that is not VISIBLE skips its whole subtree, and
     * TextViews with empty text print nothing, so only text a user could see is listed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
