/*
 * Robolectric tests of the app's reusable view and library pieces, each hosted in a bare
 * AppCompatActivity. The first test sizes an AspectRatioImageView against a 200 by 100 picture and
 * a 400 px wide content frame. The others check that the detaching RecyclerView drops its adapter
 * when removed, that the preferences fragment attaches with no preference screen, and that Glide
 * is set up by the app's configuration.
 */
package com.mivorio.dev455392.app675995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * Attributes go in through a built attribute set, as XML inflation would supply them. The 200
     * by 100 drawable gives a 2 to 1 picture, and targetViewId points at the activity's content
     * frame, which the test sizes.
     */
    private static AspectRatioImageView image(Activity activity, String border, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.borderConfiguration, border)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.targetViewId, "@android:id/content")
                .build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        return view;
    }

    /**
     * An EXACTLY spec, so each test fixes both sides offered to onMeasure.
     */
    private static int spec(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewFitsItsPictureAndCapsByTheTarget() {
        Activity activity = Robolectric.setupActivity(AppCompatActivity.class);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The content frame's 400 px width is the target size that widthRatio scales for the cap.
        content.setLayoutParams(new FrameLayout.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));

        // both directions: the smaller scale keeps 200x100 inside 300x300
        AspectRatioImageView both = image(activity, "width|height", "1.0");
        content.addView(both);
        both.measure(spec(300), spec(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // width fit, capped at half the 400 px target less padding: 180 wide, so 90 high
        AspectRatioImageView capped = image(activity, "width", "0.5");
        capped.setPadding(10, 10, 10, 10);
        content.addView(capped);
        capped.measure(spec(300), spec(300));
        assertEquals(300, capped.getMeasuredWidth());
        // With the 10 px top and bottom padding, the 90 px picture height becomes 110 measured.
        // The width stays at the exact 300 spec.
        assertEquals(110, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(AppCompatActivity.class);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter with an empty view, just enough for the list to hold an adapter while
        // attached.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the view detaches it from the window, and the test expects the adapter to be
        // gone after that.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void preferencesFragmentAttachesInAHost() {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction at once, so the list view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        // Nothing adds preferences to the fragment, so its screen is expected to stay null.
        assertNull(fragment.getPreferenceScreen());
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        // Glide.get builds the singleton on its first call, which is when the app's configuration
        // is applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private, so it is read by reflection. getDeclaredField throws
        // NoSuchFieldException if Glide has no field by that name.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
