/*
 * Runs under Robolectric to check three behaviours: how AspectRatioImageView sizes itself against
 * its drawable and an ancestor, that the RecyclerView in the main layout loses its adapter once
 * removed from its parent, and that the single Glide module declared in the manifest asks for
 * ARGB_8888 decoding. The measuring cases share the helper below, which builds a fresh view tree
 * each time.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    /**
     * Builds a view with the given attributes, attaches it in a 400x400 parent and measures it
     * with exact specs, so each case only differs in attributes and requested size.
     */
    private static AspectRatioImageView measured(Activity activity, AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The 100x50 bitmap gives a 2:1 drawable, the ratio that every expected size in the first
        // test is derived from.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        FrameLayout parent = new FrameLayout(activity);
        // The parent takes the recycler id so that a relativeView of "@id/recycler" names an
        // ancestor of the view.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(view);
        // Setting the content view attaches the tree to the activity, so the view has ancestors to
        // search when it is measured.
        activity.setContentView(parent, parent.getLayoutParams());
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsDrawableAndAncestorLimit() {
        // One activity serves all four cases; each call to measured replaces its content view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // both sides adjusted: 300x200 with a 2:1 drawable becomes 300x150
        AspectRatioImageView both = measured(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build(), 300, 200);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // width only: the height follows the width
        AspectRatioImageView width = measured(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build(), 200, 999);
        assertEquals(100, width.getMeasuredHeight());
        // half of the 400 px ancestor named by relativeView limits the width to 200
        AspectRatioImageView limited = measured(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.relativeView, "@id/recycler").build(), 300, 200);
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());
        // a relativeView that is no ancestor of the attached view sets no limit
        AspectRatioImageView unrelated = measured(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.relativeView, "@id/title_text").build(), 300, 200);
        assertEquals(300, unrelated.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // The test expects this activity's layout to hold the RecyclerView with an adapter already
        // set at launch.
        Audio445017 activity = new AndroidHost().launch().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideLoadsTheModuleFromTheManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the parser Glide.get uses to find the modules named in the manifest
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module must be listed in the manifest, since only the first is applied.
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The decode format is read through reflection; if this Glide version names the field
        // differently, getDeclaredField throws NoSuchFieldException and the test fails.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
