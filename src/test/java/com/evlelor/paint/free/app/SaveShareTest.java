/*
 * Checks that KidsPaint saves and shares the drawing as a JPEG under the MyPaint folder of
 * external storage, and that it asks for storage permission first. Each test starts from an
 * activity with one brush stroke along y = 200 and a fake media provider registered before the
 * activity is built. The provider records each path handed to its scan_file call in a static
 * queue, which the save test polls to see that the saved file went on for scanning. The permission
 * tests grant or withhold STORAGE through the application shadow and deliver the request result to
 * the activity themselves.
 */
package com.evlelor.paint.free.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {
    /**
     * Order matters: the permission test compares this array element by element with what the
     * activity requested.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Static because Robolectric, not the test, creates the provider instance, and open() clears
     * it before each test. A blocking queue lets the save test wait up to ten seconds for the
     * path.
     */
    private static final LinkedBlockingQueue<String> scanned = new LinkedBlockingQueue<>();

    /** The device's media provider, which the media scanner hands each file to. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The file path arrives as arg. Other methods are ignored, and every call gets an
            // empty Bundle back.
            if (method.equals("scan_file"))
                scanned.add(arg);
            return new Bundle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private KidsPaint activity;
    private final File folder = new File(Environment.getExternalStorageDirectory(), "MyPaint");

    @Before
    public void open() {
        scanned.clear();
        // Registered under the authority media before the activity exists, so calls made while it
        // starts or saves reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.buildActivity(KidsPaint.class).setup().get();
        // The stroke runs from x = 60 to 200 at y = 200, so x = 130 on that line is brush-coloured
        // in the saved image.
        PaintingToolsTest.stroke(activity.findViewById(R.id.paint_worker_id), 60, 200, 200);
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /**
     * Compares only red, green and blue, each within 15, since JPEG compression shifts colours. A
     * channel of 200 against 215 passes; against 216 it fails.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
    }

    private File savedDrawing() {
        // listFiles gives null when the folder does not exist, so a missing folder fails here with
        // a NullPointerException rather than the count check.
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void saveWritesTheDrawingAreaAndScansIt() throws Exception {
        grant();
        activity.findViewById(R.id.save_bitmap).performClick();
        File saved = savedDrawing();
        // The name holds two groups of digits and dots between underscores and ends in .jpg.
        assertTrue(saved.getName().matches("MyPaint_[0-9.]+_[0-9.]+\\.jpg"));
        Bitmap image = BitmapFactory.decodeStream(new FileInputStream(saved));
        assertTrue(near(0xFFF10967, image.getPixel(130, 200)));
        // the toolbar in the top left corner is left out: the background shows there
        assertTrue(near(0xFFEA9406, image.getPixel(10, 10)));
        // The toolbar is visible after saving, as it was before the click.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paintzone).getVisibility());
        // poll waits for the provider to receive the path and returns null after ten seconds,
        // which fails the comparison.
        assertEquals(saved.getPath(), scanned.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void shareSendsTheDrawingThroughTheFileProvider() {
        grant();
        activity.findViewById(R.id.share_bitmap).performClick();
        // The shared copy is written as Paint_share.jpg, not under the saved-drawing name pattern.
        assertTrue(new File(folder, "Paint_share.jpg").length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, not a file URI.
        assertEquals("content", stream.getScheme());
        assertEquals(activity.getString(R.string.file_provider_authority), stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Paint_share.jpg"));
    }

    @Test
    public void withoutPermissionAsksAndResumesOnGrant() {
        activity.findViewById(R.id.save_bitmap).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The save click asks for both storage permissions with request code 124 and writes
        // nothing yet.
        assertEquals(124, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertFalse(folder.exists() && folder.list().length > 0);

        grant();
        // The test delivers the grant itself; with permission now held, the pending save writes
        // exactly one file.
        activity.onRequestPermissionsResult(124, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        savedDrawing();
    }

    @Test
    public void denialWithoutRationaleOpensTheAppSettings() {
        activity.findViewById(R.id.share_bitmap).performClick();
        // Both permissions are denied while Robolectric reports no rationale to show, so the
        // activity opens its own details page in the system settings.
        activity.onRequestPermissionsResult(124, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
        assertEquals("->Permissions->Enable Storage", ShadowToast.getTextOfLatestToast());
        // The result is null because the MyPaint folder was never created.
        assertNull(folder.listFiles());
    }
}
