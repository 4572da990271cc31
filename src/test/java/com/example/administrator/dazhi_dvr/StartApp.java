/*
 * Runs the app's launch path once on the host and reports what the home screen shows. It sets the
 * Wi-Fi name, builds HomeActivity from a launcher intent and waits up to 15 s for the first toast.
 * It then prints every visible text of the screen and of any dialog still showing, and draws the
 * decor view into a PNG. printTexts walks the view tree depth first.
 */
package com.example.administrator.dazhi_dvr;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): the host's part only. Starts the recorder stand-in, joins its Wi-Fi, launches the
 * home screen as the launcher does, waits for the state sync, prints what the screen shows and writes target/home.png.
 * Not part of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends DvrTestBase {

    @Test
    public void start() throws Exception {
        // The ssid system property replaces the default Wi-Fi name, so another recorder family can
        // be chosen from the command line.
        setSsid(System.getProperty("ssid", "DR-W2-STANDIN"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        try {
            // A toast marks the end of the state sync. A timeout comes out as an AssertionError,
            // which is caught so the screen is still dumped.
            idleUntil(() -> ShadowToast.getLatestToast() != null, 15000);
        } catch (AssertionError e) {
            System.out.println("(no toast within 15 s)");
        }
        View screen = home.getWindow().getDecorView();
        System.out.println("== screen");
        printTexts(screen);
        System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The bitmap uses the decor view's laid-out size. PNG at quality 100 keeps every pixel of
        // the ARGB_8888 frame.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote target/home.png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children, so only what is on
        // screen gets printed. Empty texts print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
