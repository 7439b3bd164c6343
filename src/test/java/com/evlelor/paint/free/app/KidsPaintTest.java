package com.evlelor.paint.free.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KidsPaintTest {
    @Test
    public void opensThePaintingScreen() {
        KidsPaint activity = Robolectric.buildActivity(KidsPaint.class).setup().get();
        assertTrue(activity.findViewById(R.id.paint_worker_id) instanceof Paintwork);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paintzone).getVisibility());
        assertTrue(activity.findViewById(R.id.display_ad) instanceof AdView);
    }
}
