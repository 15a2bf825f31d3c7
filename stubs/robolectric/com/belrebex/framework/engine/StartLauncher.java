/*
 * The start (README): runs the game activity under Robolectric as a device would, makes the
 * engine's first call, prints the engine calls it receives and saves the screen to
 * target/screen.png: on the left as it stands before that call (the splash), on the right after it. Run with: mvn -q test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.belrebex.framework.engine;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import com.belrebex.tropico3demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class StartLauncher {
    @Test
    public void start() throws IOException {
        Engine.reset();
        Engine.installDataFile();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Bitmap splash = screen(activity.getWindow().getDecorView());
        activity.onStartupDialog(false, true, false, false, false);
        Engine.runUntil(() -> activity.pregameDialog != null);

        for (String call : Engine.calls()) {
            System.out.println(call);
        }
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap both = Bitmap.createBitmap(splash.getWidth() * 2, splash.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(both);
            canvas.drawBitmap(splash, 0, 0, null);
            canvas.drawBitmap(screen(activity.getWindow().getDecorView()), splash.getWidth(), 0, null);
            both.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /** The activity's window with every shown dialog window drawn over it, oldest first. */
    static Bitmap screen(View decor) {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                view.measure(spec(params.width, bitmap.getWidth()), spec(params.height, bitmap.getHeight()));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                int save = canvas.save();
                canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restoreToCount(save);
            }
        }
        return bitmap;
    }

    private static int spec(int layoutSize, int screenSize) {
        return View.MeasureSpec.makeMeasureSpec(screenSize, layoutSize == WindowManager.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
    }
}
