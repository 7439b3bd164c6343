/*
 * Drives the KidsPaint activity through Robolectric and checks its screen-level behaviour: the
 * new-sheet dialog, the store link, the rating prompt, the back and menu keys, and the ad setup.
 * Each test builds activities with open() and reads dialogs through ShadowDialog, so idle() must
 * run after any click whose dialog is posted to the main looper. Network state is faked through
 * the shared ConnectivityManager by online(), which setUp calls so every test starts on Wi-Fi.
 * Stored preferences survive between activities built within one test, and the rating test relies
 * on that.
 */
package com.evlelor.paint.free.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KidsPaintTest {
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        online(true);
    }

    /**
     * With wifi true, the active network gets capabilities that carry only the Wi-Fi transport.
     * With false it gets null capabilities, which the app treats as having no connection, as the
     * offline toast in the store test shows.
     */
    private void online(boolean wifi) {
        NetworkCapabilities capabilities = null;
        if (wifi) {
            capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * setup() runs create, start and resume and makes the window visible, so views are laid out
     * and a dialog shown during start-up is already the latest one.
     */
    private static KidsPaint open() {
        return Robolectric.buildActivity(KidsPaint.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True only when the newest dialog is showing and holds the rating layout, so an open exit or
     * new-sheet dialog does not count.
     */
    private static boolean ratingShown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() && latest.findViewById(R.id.rating_window_parent) != null;
    }

    @Test
    public void opensThePaintingScreen() {
        KidsPaint activity = open();
        assertTrue(activity.findViewById(R.id.paint_worker_id) instanceof Paintwork);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paintzone).getVisibility());
        assertTrue(activity.findViewById(R.id.display_ad) instanceof AdView);
    }

    @Test
    public void newSheetClearsOnlyWithYes() {
        KidsPaint activity = open();
        View paintwork = activity.findViewById(R.id.paint_worker_id);
        // Paints along y = 100 from x = 60 to 200, so x = 130 lies inside the stroke and must
        // differ from the default background colour.
        PaintingToolsTest.stroke(paintwork, 60, 200, 100);
        int painted = PaintingToolsTest.shown(paintwork, 130, 100);
        assertNotEquals(0xFFEA9406, painted);

        // Tries No first, so the drawing can still be checked as untouched, then Yes, which must
        // clear it back to the background.
        for (String answer : new String[]{"new_dialog_no", "new_dialog_yes"}) {
            activity.findViewById(R.id.new_sheet).performClick();
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.new_dialog), shadowOf(dialog).getTitle());
            assertEquals(activity.getString(R.string.new_dialog_message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
            // Yes sits on the negative button and No on the positive one; the text check on the
            // next statement guards this mapping.
            int button = answer.equals("new_dialog_yes") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
            assertEquals(activity.getString(answer.equals("new_dialog_yes") ? R.string.new_dialog_yes : R.string.new_dialog_no),
                    dialog.getButton(button).getText());
            dialog.getButton(button).performClick();
            idle();
            assertFalse(dialog.isShowing());
            if (answer.equals("new_dialog_no"))
                assertEquals(painted, PaintingToolsTest.shown(paintwork, 130, 100));
        }
        assertEquals(0xFFEA9406, PaintingToolsTest.shown(paintwork, 130, 100));
    }

    @Test
    public void moreAppsOpensTheStoreOnlineAndToastsOffline() {
        KidsPaint activity = open();
        activity.findViewById(R.id.free_apps).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("market://search?q="));

        online(false);
        activity.findViewById(R.id.free_apps).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("DATA CONNECTION UNAVAILABLE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingPromptShowsOnEveryThirdOnlineOpeningUntilRated() {
        // Three offline openings are followed by three online ones. The prompt shows on the sixth
        // opening overall, which is also the third online one, and never on the fourth or fifth.
        online(false);
        for (int i = 0; i < 3; i++)
            open();
        assertFalse(ratingShown());

        online(true);
        open();
        open();
        assertFalse(ratingShown());
        KidsPaint third = open();
        assertTrue(ratingShown());
        Dialog rating = ShadowDialog.getLatestDialog();
        // Closing the prompt leaves the app unrated and starts no store page, so the prompt comes
        // back three openings later.
        rating.findViewById(R.id.dialog_rating_close).performClick();
        assertFalse(rating.isShowing());
        assertFalse(third.preferences.isRated());
        assertNull(shadowOf(third).getNextStartedActivity());

        open();
        open();
        KidsPaint sixth = open();
        assertTrue(ratingShown());
        rating = ShadowDialog.getLatestDialog();
        // Done marks the app rated and opens its store details page; the three openings that
        // follow show no prompt.
        rating.findViewById(R.id.dialog_rating_done).performClick();
        assertTrue(sixth.preferences.isRated());
        assertEquals("market://details?id=com.evlelor.paint.free.app", shadowOf(sixth).getNextStartedActivity().getDataString());

        for (int i = 0; i < 3; i++)
            open();
        assertFalse(ratingShown());
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        KidsPaint activity = open();
        // Only the key-down is sent, and the exit dialog appears on that alone.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.dialog_exit_close).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The same Dialog object shows again, so the activity keeps one exit dialog and reuses it.
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.dialog_exit_done).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuKeyTogglesTheToolbar() {
        KidsPaint activity = open();
        View toolbar = activity.findViewById(R.id.paintzone);
        for (int visibility : new int[]{View.GONE, View.VISIBLE, View.GONE}) {
            // Each press is sent as a down then an up. Visibility starts as VISIBLE, so three
            // presses give GONE, VISIBLE, GONE.
            activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            assertEquals(visibility, toolbar.getVisibility());
        }
    }

    @Test
    public void adsAreRequestedForChildrenAndCountedActionsGoOnWithoutOne() throws Exception {
        KidsPaint activity = open();
        // The G rating sits on the global request configuration, so it covers the banner and the
        // interstitial alike.
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_G, MobileAds.getRequestConfiguration().getMaxAdContentRating());
        AdView banner = activity.findViewById(R.id.display_ad);
        assertEquals("ca-app-pub-0000000000000000/0000000000", banner.getAdUnitId());
        assertTrue(banner.isLoading());
        // The interstitial is a private field read by reflection. Renaming it makes
        // getDeclaredField throw NoSuchFieldException, which fails the test.
        Field interstitialField = KidsPaint.class.getDeclaredField("interstitialAd");
        interstitialField.setAccessible(true);
        InterstitialAd interstitial = (InterstitialAd) interstitialField.get(activity);
        assertEquals("ca-app-pub-0000000000000000/0000000000", interstitial.getAdUnitId());
        assertTrue(interstitial.isLoading());
        // No interstitial is loaded, so the twelve eraser clicks and the new-sheet click below run
        // without one, and the new-sheet dialog must still appear.
        assertFalse(interstitial.isLoaded());
        for (int i = 0; i < 12; i++)
            activity.findViewById(R.id.eraser).performClick();
        activity.findViewById(R.id.new_sheet).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
