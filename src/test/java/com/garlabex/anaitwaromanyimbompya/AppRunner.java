/*
 * Opens one screen through Host, which creates the audio and cache services first and settles
 * their started work, and then reads the live views. It prints the laid-out track rows with the
 * playing one marked, the now-playing texts, the visible transport controls, and each menu item
 * with its submenu's checked choice. Last it draws the whole window into a bitmap and saves it as
 * a PNG named after the screen.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here: opens a screen with its services, lets its
 * playlist arrive, prints what the screen shows and writes a picture of it to target/SCREEN.png.
 *
 * mvn -q test -Dtest=AppRunner [-Dscreen=Audio618649]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The screen is a class name in this package; without the property Audio618648 is opened,
        // and an unknown name ends in ClassNotFoundException.
        String screen = System.getProperty("screen", "Audio618648");
        Host host = new Host();
        Activity activity = host.start((Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen)).get();

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so tracks outside the window are
        // not printed; a visible indicator marks a row with "> ".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String mark = (row.findViewById(R.id.indicator).getVisibility() == View.VISIBLE) ? "> " : "  ";
            System.out.println(mark + text(row, R.id.title) + " - " + text(row, R.id.description));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        System.out.print("Controls:");
        // Each control is listed by its resource entry name and only while visible, so hidden
        // controls leave no trace in the line.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
            View control = activity.findViewById(id);
            if (control.getVisibility() == View.VISIBLE) {
                System.out.print(" [" + activity.getResources().getResourceEntryName(id) + "]");
            }
        }
        System.out.println();
        // The menu is built outside any toolbar and passed through onCreateOptionsMenu and then
        // onPrepareOptionsMenu, the platform's order, so changes made in the prepare step show in
        // the output.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        System.out.println("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("  " + item.getTitle() + checked(item.getSubMenu()));
        }

        View decor = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after setup, and native graphics mode makes draw
        // produce real pixels; the target directory must already exist, since FileOutputStream
        // does not create it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", screen + ".png");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Gives ": " and the title of the first checked item, or an empty string when there is no
     * submenu or nothing in it is checked.
     */
    private static String checked(SubMenu subMenu) {
        if (subMenu == null) {
            return "";
        }
        for (int i = 0; i < subMenu.size(); i++) {
            if (subMenu.getItem(i).isChecked()) {
                return ": " + subMenu.getItem(i).getTitle();
            }
        }
        return "";
    }
}
