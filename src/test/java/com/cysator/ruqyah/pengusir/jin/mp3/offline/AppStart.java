/*
 * Drives one full launch through AndroidHost and prints a text dump of the title, the list rows
 * that are laid out and the player bar. It then renders the decor view to a PNG and checks the
 * idle state: three rows, no track, zero times, play shown and pause hidden.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): opens the app in Robolectric as the launcher would, prints what the
 * screen shows and writes target/screen.png. Its checks are the "open the app" job.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Reads the text of a TextView under root; the id must name a TextView there, or the cast or
     * the lookup fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Audio445017 activity = new AndroidHost().launch().get();
        View decor = activity.getWindow().getDecorView();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        StringBuilder screen = new StringBuilder("== " + activity.getActionBar().getTitle() + " ==\n");
        // getChildCount counts only the rows laid out on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("  ").append(text(list.getChildAt(i), R.id.row_title)).append('\n');
        }
        screen.append(text(decor, R.id.track_title)).append("   ")
                .append(text(decor, R.id.time_current)).append(" / ").append(text(decor, R.id.time_total));
        System.out.println(screen);

        // NATIVE graphics mode lets draw() produce real pixels; after launch the decor view has
        // its laid-out size, which the bitmap copies.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the working directory; FileOutputStream fails
        // if the target folder does not exist.
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        // The checks come after printing, so the dump and the image are written even when a check
        // fails.
        assertEquals(activity.getString(R.string.Audio445017_activity_title), activity.getActionBar().getTitle());
        assertEquals(3, list.getChildCount());
        assertEquals("Track one", text(list.getChildAt(0), R.id.row_title));
        assertEquals(activity.getString(R.string.no_track), text(decor, R.id.track_title));
        assertEquals("0:00", text(decor, R.id.time_current));
        assertEquals("0:00", text(decor, R.id.time_total));
        assertEquals(View.VISIBLE, decor.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, decor.findViewById(R.id.pause).getVisibility());
    }
}
