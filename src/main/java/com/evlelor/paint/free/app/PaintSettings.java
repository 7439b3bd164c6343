/*
 * Stores the drawing app's preferences and writes finished drawings under external storage. Each
 * getter reads one key from a single private SharedPreferences file, falling back to a fixed
 * default when the key is absent, and each setter writes it asynchronously with apply().
 * saveBitmap writes a timestamped JPEG and hands it to MediaScanner, while shareBitmap overwrites
 * one fixed file and offers it through a FileProvider URI in a chooser. Once past the folder
 * check, both recycle the bitmap they were given, whether or not writing succeeded.
 */
package com.evlelor.paint.free.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class PaintSettings {
    private Context context;
    private String saveDirectory;
    private SharedPreferences prefs;

    PaintSettings(Context context) {
        this.context = context;
        // The folder path is fixed when the object is built; the save methods join it with a file
        // name through File(parent, child).
        saveDirectory = Environment.getExternalStorageDirectory().toString() + "/MyPaint/";
        // One private preferences file, named after the package, holds every key this class reads
        // and writes.
        prefs = this.context.getSharedPreferences(this.context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * True only when the folder is absent and mkdirs fails; a path that already exists gives false
     * without any creation attempt.
     */
    private static boolean cannotCreateDirectory(String path) {
        File dir = new File(path);
        return !dir.exists() && !dir.mkdirs();
    }

    public int getBgColor() {
        return prefs.getInt("bgroundColor", 0xFFEA9406);
    }

    public void setBgColor(int bgColor) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("bgroundColor", bgColor);
        editor.apply();
    }

    protected void saveBitmap(Bitmap bitmap) {
        Calendar calendar = Calendar.getInstance();
        try {
            if (cannotCreateDirectory(saveDirectory)) {
                Toast.makeText(context, "Unable to Create a Directory", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(context, "saving to::" + saveDirectory, Toast.LENGTH_SHORT).show();
            // Calendar.MONTH counts from zero, so one is added to print the first month as 1.
            int calendarMonth = calendar.get(Calendar.MONTH) + 1;
            // Fields are not zero-padded, so minute 5 appears as ".5.", and HOUR is the 12-hour
            // field; the millisecond part keeps saves made within the same second apart.
            File imageFile = new File(saveDirectory, "MyPaint_" + calendar.get(Calendar.YEAR) + "."
                    + calendarMonth + "." + calendar.get(Calendar.DATE) + "_" + calendar.get(Calendar.HOUR)
                    + "." + calendar.get(Calendar.MINUTE) + "." + calendar.get(Calendar.SECOND)
                    + "." + calendar.get(Calendar.MILLISECOND) + ".jpg");

            FileOutputStream fileOutputStream = new FileOutputStream(imageFile.getAbsolutePath());
            // The inner finally closes the stream even when compress throws; the exception then
            // reaches the outer catch and shows the failure toast.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

            // The scanner object is not kept here; it registers itself as the connection's client
            // and disconnects once its scan completes.
            new MediaScanner(context, imageFile, null);
        } catch (Exception e) {
            Toast.makeText(context, "unable to save file", Toast.LENGTH_SHORT).show();
        }

        // Runs after success and after a caught failure, so the caller's bitmap is unusable from
        // here on.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public void setRated(boolean rated) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rated", rated);
        editor.apply();
    }

    public int getFgColor() {
        return prefs.getInt("fgroundColor", 0xFFF10967);
    }

    public void setFgColor(int fgColor) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("fgroundColor", fgColor);
        editor.apply();
    }

    protected void shareBitmap(Bitmap bitmap) {
        if (cannotCreateDirectory(saveDirectory)) {
            Toast.makeText(context, "Unable to Create a Directory", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");

        // A fixed name, so each share overwrites the previously shared image.
        File imageFile = new File(saveDirectory, "Paint_share.jpg");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile.getAbsolutePath());
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

            // The authority must name a FileProvider declared for this app, with the file under
            // its configured paths; otherwise getUriForFile throws and the share-failure toast
            // appears.
            Uri shareableUri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), imageFile);
            intent.putExtra(Intent.EXTRA_STREAM, shareableUri);
            context.startActivity(Intent.createChooser(intent, "Share Image"));

        } catch (Exception e) {
            Toast.makeText(context, "unable to share file", Toast.LENGTH_SHORT).show();
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public int getBrushType() {
        // 4 is the value Paintwork.applyEffect treats as the plain brush.
        return prefs.getInt("brushType", 4);
    }

    public void setBrushType(int brushType) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("brushType", brushType);
        editor.apply();
    }

    public int getEraserSize() {
        return prefs.getInt("esize", 30);
    }

    public void setEraserSize(int eraserSize) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("esize", eraserSize);
        editor.apply();
    }

    public int getMaxAppOpening() {
        return prefs.getInt("maxAppOpening", 0);
    }

    public void setMaxAppOpening(int max) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("maxAppOpening", max);
        editor.apply();
    }

    public int getPenSize() {
        return prefs.getInt("psize", 20);
    }

    public void setPenSize(int penSize) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("psize", penSize);
        editor.apply();
    }

    public boolean isRated() {
        return prefs.getBoolean("rated", false);
    }
}
