/*
 * Checks how ColumnGridLayoutManager picks its span count from the width of the RecyclerView it is
 * attached to. Each case builds an Activity under a configured screen, sets a RecyclerView of a
 * fixed pixel width as its content, and reads the span count after attaching the manager either
 * before or after layout. At mdpi one dp is one pixel, so screen and view widths compare directly.
 * Landscape fits columns near a third of the screen width, while portrait keeps the count given to
 * the constructor.
 */
package com.dalmetia.roro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * The span count of ColumnGridLayoutManager(activity, 3) on a RecyclerView of that width in
     * an Activity's window, attached to the view before or after the view is laid out.
     */
    private static int spanCount(int width, boolean beforeLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        if (beforeLayout) {
            view.setLayoutManager(manager);
        }
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the pending layout pass so the view has its width before it is checked, or before
        // the manager is attached late.
        ShadowLooper.idleMainLooper();
        assertEquals(width, view.getWidth());
        if (!beforeLayout) {
            view.setLayoutManager(manager);
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeFitsTheSpanCountToTheViewWidth() {
        // Columns near 1920 / 3 = 640 wide: 1000 / 3 is nearest, 2400 / 4 is nearer than 2400 / 3.
        assertEquals(3, spanCount(1000, false));
        assertEquals(4, spanCount(2400, false));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void viewNotYetLaidOutIsFittedOnceItHasAWidth() {
        // Attached while the view still had no width, the manager must fit again once layout gives
        // it 2400.
        assertEquals(4, spanCount(2400, true));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void attachedAgainTheSpanCountIsFittedFromTheGivenCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        activity.setContentView(view, new ViewGroup.LayoutParams(2400, ViewGroup.LayoutParams.MATCH_PARENT));
        ShadowLooper.idleMainLooper();
        // Landscape comes twice: the second fit must still start from 3, not from the 4 fitted
        // before it.
        for (String qualifiers : new String[]{"+land", "+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            // Detaching first makes the next call attach the manager again under the new
            // qualifiers.
            view.setLayoutManager(null);
            view.setLayoutManager(manager);
            // Columns near 1920 / 3 = 640 wide fit 2400 as 4; portrait keeps the 3 given.
            assertEquals(qualifiers.equals("+land") ? 4 : 3, manager.getSpanCount());
        }
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheSpanCount() {
        assertEquals(3, spanCount(2400, false));
    }
}
