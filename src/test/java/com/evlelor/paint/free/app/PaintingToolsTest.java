/*
 * Checks the painting tools of KidsPaint by touching the paint view and reading back the pixels it
 * draws. stroke() and shown() are static so the other screen tests can reuse them: stroke() sends
 * a horizontal drag, and shown() renders the view into a fresh bitmap and reads one pixel, so
 * brush, eraser and background can be told apart by colour. Popups and dialogs are taken as the
 * latest ones Robolectric recorded, and the colour pickers need the main looper idled first.
 * Settings land in activity.preferences, and calling open() a second time builds a new activity
 * that reads them back.
 */
package com.evlelor.paint.free.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintingToolsTest {
    /**
     * The colours a fresh activity starts with. The first test checks both, and the colour-picker
     * test uses them as the values a chosen colour must differ from.
     */
    private static final int BACKGROUND = 0xFFEA9406;
    private static final int BRUSH = 0xFFF10967;

    private KidsPaint activity;
    private Paintwork paintwork;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(KidsPaint.class).setup().get();
        paintwork = activity.findViewById(R.id.paint_worker_id);
    }

    /** Drags a finger across the paint view, as the other screen tests do too. */
    static void stroke(View paintwork, float fromX, float toX, float y) {
        // Every event carries the same down time and event time, t.
        long t = SystemClock.uptimeMillis();
        paintwork.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Moves come every 10 px after the start, up to and including toX when the gap is a
        // multiple of 10. For example, 50 to 150 gives moves at 60 through 150, then the up at
        // 150.
        for (float x = fromX + 10; x <= toX; x += 10)
            paintwork.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        paintwork.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The colour the paint view shows at a point. */
    static int shown(View paintwork, int x, int y) {
        // Needs the view laid out: a zero width or height makes createBitmap throw, and a point
        // outside the view makes getPixel throw.
        Bitmap screen = Bitmap.createBitmap(paintwork.getWidth(), paintwork.getHeight(), Bitmap.Config.ARGB_8888);
        paintwork.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private PopupWindow openBrushMenu() {
        click(R.id.brush_type);
        // The brush menu is a PopupWindow rather than a Dialog, so it is found through the
        // application shadow.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    private AlertDialog openPicker(int id) {
        click(id);
        // Idling runs whatever the click posted to the main looper, so the picker is showing
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(picker);
        assertTrue(picker.isShowing());
        return picker;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the picker's hue bar at a fraction of its height, away from both default hues. */
    private void moveHue(AlertDialog picker, float fraction) {
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long t = SystemClock.uptimeMillis();
        // Sends a single down event at x = 1 and y = fraction times the measured height, so 0.5
        // touches the middle of the bar.
        hue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() * fraction, 0));
    }

    @Test
    public void touchPaintsAStrokeInTheBrushColour() {
        assertEquals(BACKGROUND, shown(paintwork, 100, 100));
        stroke(paintwork, 50, 150, 100);
        assertEquals(BRUSH, shown(paintwork, 100, 100));
        // y = 200 lies 100 px below the stroke, out of the default brush's reach.
        assertEquals(BACKGROUND, shown(paintwork, 100, 200));
    }

    @Test
    public void brushMenuAppliesAndStoresTheChosenType() {
        ViewGroup items = (ViewGroup) openBrushMenu().getContentView();
        // The popup's content holds one child per item, seven in all, and clicking the child at
        // index 2 must store brush type 2.
        assertEquals(7, items.getChildCount());
        items.getChildAt(2).performClick();
        assertEquals(2, activity.preferences.getBrushType());
    }

    @Test
    public void closingTheBrushMenuReappliesTheBrushAfterTheEraser() {
        // The eraser is selected first, so a brush-coloured stroke can only come from the
        // dismissal switching back to the brush.
        click(R.id.eraser);
        openBrushMenu().dismiss();
        stroke(paintwork, 50, 150, 100);
        assertEquals(BRUSH, shown(paintwork, 100, 100));
    }

    @Test
    public void colourPickersApplyAndStoreOnOkAndChangeNothingOnCancel() {
        int[] selectors = {R.id.brush_color_selector, R.id.background_color_selector};
        int[] defaults = {BRUSH, BACKGROUND};
        // Index 0 is the brush colour and index 1 the background colour; both go through the same
        // OK-then-Cancel cycle.
        for (int i = 0; i < 2; i++) {
            AlertDialog picker = openPicker(selectors[i]);
            moveHue(picker, 0.5f);
            press(picker, DialogInterface.BUTTON_POSITIVE);
            int chosen = i == 0 ? activity.preferences.getFgColor() : activity.preferences.getBgColor();
            assertNotEquals(defaults[i], chosen);
            stroke(paintwork, 50, 150, 100);
            // the stroke shows the brush colour, the space below it the background colour
            assertEquals(chosen, shown(paintwork, 100, i == 0 ? 100 : 200));

            picker = openPicker(selectors[i]);
            // This hue differs from the one accepted above, so a Cancel that applied anything
            // would change the stored colour.
            moveHue(picker, 0.25f);
            press(picker, DialogInterface.BUTTON_NEGATIVE);
            assertEquals(chosen, i == 0 ? activity.preferences.getFgColor() : activity.preferences.getBgColor());
            assertEquals(chosen, shown(paintwork, 100, i == 0 ? 100 : 200));
            // After either picker, the highlight background sits on the brush-type button, and the
            // selector just used has none.
            assertNotNull(activity.findViewById(R.id.brush_type).getBackground());
            assertNull(activity.findViewById(selectors[i]).getBackground());
        }
    }

    @Test
    public void eraserClearsPaintedPixels() {
        // The second stroke runs exactly over the first, so the eraser must wipe every pixel the
        // brush laid down.
        stroke(paintwork, 50, 150, 100);
        click(R.id.eraser);
        stroke(paintwork, 50, 150, 100);
        assertEquals(BACKGROUND, shown(paintwork, 100, 100));
    }

    @Test
    public void sizeDialogStoresPenOrEraserWidthAndCancelKeepsThem() {
        click(R.id.scale_selector);
        Dialog sizes = ShadowDialog.getLatestDialog();
        SeekBar pen = sizes.findViewById(R.id.pencilwidth);
        SeekBar eraser = sizes.findViewById(R.id.eraserwidth);
        assertEquals(20, pen.getProgress());
        assertEquals(30, eraser.getProgress());
        // Progress 1 is stored as a pen size of 3, and the bar shows 3 when the dialog reopens.
        pen.setProgress(1);
        sizes.findViewById(R.id.brushok).performClick();
        assertFalse(sizes.isShowing());
        assertEquals(3, activity.preferences.getPenSize());

        click(R.id.scale_selector);
        // The same SeekBar objects are read again, so the size dialog is reused rather than
        // rebuilt.
        assertEquals(3, pen.getProgress());
        eraser.setProgress(50);
        sizes.findViewById(R.id.brushok).performClick();
        assertEquals(3, activity.preferences.getPenSize());
        assertEquals(50, activity.preferences.getEraserSize());
        // After this OK the next stroke leaves the background at its centre, so it does not paint
        // in the brush colour.
        stroke(paintwork, 50, 150, 100);
        assertEquals(BACKGROUND, shown(paintwork, 100, 100));

        click(R.id.scale_selector);
        pen.setProgress(60);
        // Cancel closes the dialog without storing the moved pen bar.
        sizes.findViewById(R.id.brushcancell).performClick();
        assertFalse(sizes.isShowing());
        assertEquals(3, activity.preferences.getPenSize());
    }

    @Test
    public void nextOpeningStartsWithTheStoredSettings() {
        ((ViewGroup) openBrushMenu().getContentView()).getChildAt(1).performClick();
        AlertDialog picker = openPicker(R.id.background_color_selector);
        moveHue(picker, 0.5f);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        click(R.id.scale_selector);
        Dialog sizes = ShadowDialog.getLatestDialog();
        ((SeekBar) sizes.findViewById(R.id.pencilwidth)).setProgress(40);
        sizes.findViewById(R.id.brushok).performClick();
        int background = activity.preferences.getBgColor();

        // Calling the @Before method again builds a second activity and points activity and
        // paintwork at it; the first one stays open.
        open();
        assertEquals(background, shown(paintwork, 100, 100));
        click(R.id.scale_selector);
        assertEquals(40, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.pencilwidth)).getProgress());
        // type 1, the outer blur, leaves the inside of a stroke unpainted
        stroke(paintwork, 50, 150, 100);
        assertEquals(background, shown(paintwork, 100, 100));
    }
}
