/*
 * Runs the single painting screen: it wires toolbar buttons, dialogs and a brush-type popup to a
 * Paintwork view, and persists each choice through a PaintSettings object. Every tool change ends
 * by pushing the current type, width and colours back into the Paintwork view with applyEffect,
 * setBrushWidth and setBrushColor. Counted user actions move a shared ad counter, and several
 * buttons show an interstitial once it is due. Save and share capture the drawing area as a
 * bitmap, and on Marshmallow and later they first pass through a storage-permission request whose
 * result callback resumes the pending action. onCreate must run initViews before any click,
 * because the view references, settings, popup and ads are all created there.
 */
package com.evlelor.paint.free.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

import static com.google.android.gms.ads.RequestConfiguration.MAX_AD_CONTENT_RATING_G;

/**
 * onClick is this activity's single click handler for the toolbar buttons and for both custom
 * dialogs, and it dispatches on the view id.
 */
public class KidsPaint extends AppCompatActivity implements View.OnClickListener {
    /**
     * The settings store behind every persisted choice: colours, brush type, pen and eraser sizes,
     * the rating state and the open counter; it also performs the actual bitmap save and share.
     */
    PaintSettings preferences = null;
    /**
     * The custom drawing view; each tool change is pushed into it.
     */
    private Paintwork paintWorker = null;

    /**
     * Background colour handed to Paintwork together with the brush colour on every setBrushColor
     * call.
     */
    private int backgroundColor;
    private RelativeLayout drawingArea = null;
    /**
     * Brush effect code 0 to 6 chosen from the popup; code 7 is passed for the eraser but is never
     * stored here, so brushType keeps the last real brush.
     */
    private byte brushType;
    private int brushColor;
    /**
     * Widths are bytes; the seek bars top out at 85 and 80, so every width that applyPenSizes
     * produces fits without wrapping.
     */
    private byte brushWidth;
    private byte eraserWidth;
    private Dialog brushSizeDialog = null;
    private Dialog exitDialog = null;
    private Dialog ratingDialog = null;
    private SeekBar eraserSeekBar = null;
    private SeekBar pencilSeekBar = null;
    /**
     * Tracks the toggle done in onPrepareOptionsMenu; true while the paintzone view is shown.
     */
    private boolean paintZoneVisible = true;
    /**
     * Id of the toolbar view that currently carries the selected background; each handler clears
     * this view's background before highlighting another and storing its id.
     */
    private int selectedViewId = R.id.brush_type;
    private QuickAction brushTypeMenu = null;
    /**
     * Either "save" or "share", set just before the permission check so that the permission result
     * knows which action to resume.
     */
    private String pendingAction = "";
    /**
     * Set once adCounter reaches 9; while it is true the counter stops moving until showAdIfReady
     * shows an ad.
     */
    private Boolean adDue = false;
    /**
     * Starts at 5, so the first interstitial can become due after four counted actions instead of
     * nine.
     */
    private int adCounter = 5;

    private InterstitialAd interstitialAd;

    private AdView adView = null;

    /**
     * Walks a view tree depth-first, detaching background drawable callbacks and emptying every
     * ViewGroup after its children are processed; onDestroy uses it on each dialog and on the
     * screen root.
     */
    private void releaseViews(View v) {
        if (v.getBackground() != null)
            v.getBackground().setCallback(null);
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            // Children are visited before removeAllViews, because the loop reads getChildAt and
            // would find nothing after removal.
            for (int i = 0; i < parent.getChildCount(); i++)
                releaseViews(parent.getChildAt(i));
            parent.removeAllViews();
        }
    }

    /**
     * True when the permission is anything other than granted.
     */
    private boolean isPermissionMissing(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Counts one user action toward the next interstitial; from 0 after a shown ad it takes nine
     * calls to reach 9, and from the starting value 5 it takes four.
     */
    private void incrementAdCounter() {
        // Once an ad is due the counter is frozen, so it stays at 9 until it is reset.
        if (adDue == true)
            return;
        adCounter++;
        if (adCounter >= 9)
            adDue = true;
    }

    /**
     * Shows the interstitial only when it has finished loading and the counter has made it due;
     * when it is due but not yet loaded, nothing changes and a later call retries.
     */
    private void showAdIfReady() {
        if (interstitialAd.isLoaded() && (adDue == true)) {
            // The counter is reset before show(), so the next ad again needs nine counted actions.
            adCounter = 0;
            adDue = false;
            interstitialAd.show();
        }
    }

    /**
     * Reads the stored colours, type and sizes into the fields and pushes them into Paintwork; it
     * needs preferences and paintWorker to be set, as initViews arranges.
     */
    private void loadPreferences() {

        backgroundColor = preferences.getBgColor();
        brushColor = preferences.getFgColor();// brush color
        // The stored ints are narrowed to bytes to match the field types.
        brushType = (byte) preferences.getBrushType();
        brushWidth = (byte) preferences.getPenSize();
        eraserWidth = (byte) preferences.getEraserSize();


        paintWorker.setBrushWidth(brushWidth);
        paintWorker.applyEffect(brushType, brushWidth);
        paintWorker.setBrushColor(backgroundColor, brushColor);
    }

    /**
     * Reports connectivity; on Marshmallow and later only a Wi-Fi or cellular transport on the
     * active network counts, and older releases ask whether the active NetworkInfo is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // No active network gives null capabilities, which counts as offline.
                if (capabilities == null) {
                    return false;
                }
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        } else return false;
    }

    /**
     * Starts loading the next interstitial; initAds calls it once, and the close listener calls it
     * again after each shown ad.
     */
    private void requestInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * True when the system would show a rationale for either storage permission; the permission
     * result uses a false value to send the user to the app settings page.
     */
    private boolean shouldShowPermissionRationale() {
        boolean writeRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean readRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        return writeRationale || readRationale;
    }

    /**
     * Builds the vertical brush-type popup with seven icon-only items, action ids 1 to 7, and
     * installs the select and dismiss handlers.
     */
    private void setupBrushMenu() {
        ActionItem embossItem, outerBlurItem, solidBlurItem, normalBlurItem, plainItem, dashedItem, gradientItem;
        // Lollipop and later use the themed getDrawable overload; older releases fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            embossItem = new ActionItem(1, "", getResources().getDrawable(R.drawable.paint1, getApplication().getTheme()));
            outerBlurItem = new ActionItem(2, "", getResources().getDrawable(R.drawable.paint2, getApplication().getTheme()));
            solidBlurItem = new ActionItem(3, "", getResources().getDrawable(R.drawable.paint3, getApplication().getTheme()));
            normalBlurItem = new ActionItem(4, "", getResources().getDrawable(R.drawable.paint4, getApplication().getTheme()));
            plainItem = new ActionItem(5, "", getResources().getDrawable(R.drawable.paint5, getApplication().getTheme()));
            dashedItem = new ActionItem(6, "", getResources().getDrawable(R.drawable.paint6, getApplication().getTheme()));
            gradientItem = new ActionItem(7, "", getResources().getDrawable(R.drawable.paint7, getApplication().getTheme()));
        } else {
            embossItem = new ActionItem(1, "", getResources().getDrawable(R.drawable.paint1));
            outerBlurItem = new ActionItem(2, "", getResources().getDrawable(R.drawable.paint2));
            solidBlurItem = new ActionItem(3, "", getResources().getDrawable(R.drawable.paint3));
            normalBlurItem = new ActionItem(4, "", getResources().getDrawable(R.drawable.paint4));
            plainItem = new ActionItem(5, "", getResources().getDrawable(R.drawable.paint5));
            dashedItem = new ActionItem(6, "", getResources().getDrawable(R.drawable.paint6));
            gradientItem = new ActionItem(7, "", getResources().getDrawable(R.drawable.paint7));
        }

        brushTypeMenu = new QuickAction(this, QuickAction.VERTICAL);
        brushTypeMenu.addActionItem(embossItem);
        brushTypeMenu.addActionItem(outerBlurItem);
        brushTypeMenu.addActionItem(solidBlurItem);
        brushTypeMenu.addActionItem(normalBlurItem);
        brushTypeMenu.addActionItem(plainItem);
        brushTypeMenu.addActionItem(dashedItem);
        brushTypeMenu.addActionItem(gradientItem);
        // Each item maps action id N to brush type N minus 1, counts an action, pushes the new
        // effect and current width and colours into Paintwork, and persists the type.
        brushTypeMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int position, int actionId) {
                // The action id is read from the item at the clicked position instead of from the
                // actionId argument.
                switch (brushTypeMenu.getActionItem(position).getActionId()) {
                    case 1:
                        incrementAdCounter();
                        // For example the first item, action id 1, becomes brush type 0, and it is
                        // stored as 0 by setBrushType.
                        KidsPaint.this.brushType = 0;
                        KidsPaint.this.paintWorker.applyEffect((byte) 0, KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushWidth(KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushColor(KidsPaint.this.backgroundColor, KidsPaint.this.brushColor);
                        KidsPaint.this.preferences.setBrushType(KidsPaint.this.brushType);
                        break;
                    case 2:
                        incrementAdCounter();
                        KidsPaint.this.brushType = 1;
                        KidsPaint.this.paintWorker.applyEffect((byte) 1, KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushWidth(KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushColor(KidsPaint.this.backgroundColor, KidsPaint.this.brushColor);
                        KidsPaint.this.preferences.setBrushType(KidsPaint.this.brushType);
                        break;
                    case 3:
                        incrementAdCounter();
                        KidsPaint.this.brushType = 2;
                        KidsPaint.this.paintWorker.applyEffect((byte) 2, KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushWidth(KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushColor(KidsPaint.this.backgroundColor, KidsPaint.this.brushColor);
                        KidsPaint.this.preferences.setBrushType(KidsPaint.this.brushType);
                        break;
                    case 4:
                        incrementAdCounter();
                        KidsPaint.this.brushType = 3;
                        KidsPaint.this.paintWorker.applyEffect((byte) 3, KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushWidth(KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushColor(KidsPaint.this.backgroundColor, KidsPaint.this.brushColor);
                        KidsPaint.this.preferences.setBrushType(KidsPaint.this.brushType);
                        break;
                    case 5:
                        incrementAdCounter();
                        KidsPaint.this.brushType = 4;
                        KidsPaint.this.paintWorker.applyEffect((byte) 4, KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushWidth(KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushColor(KidsPaint.this.backgroundColor, KidsPaint.this.brushColor);
                        KidsPaint.this.preferences.setBrushType(KidsPaint.this.brushType);
                        break;
                    case 6:
                        incrementAdCounter();
                        KidsPaint.this.brushType = 5;
                        KidsPaint.this.paintWorker.applyEffect((byte) 5, KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushWidth(KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushColor(KidsPaint.this.backgroundColor, KidsPaint.this.brushColor);
                        KidsPaint.this.preferences.setBrushType(KidsPaint.this.brushType);
                        break;
                    case 7:
                        incrementAdCounter();
                        KidsPaint.this.brushType = 6;
                        KidsPaint.this.paintWorker.applyEffect((byte) 6, KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushWidth(KidsPaint.this.brushWidth);
                        KidsPaint.this.paintWorker.setBrushColor(KidsPaint.this.backgroundColor, KidsPaint.this.brushColor);
                        KidsPaint.this.preferences.setBrushType(KidsPaint.this.brushType);
                        break;
                    // An unknown id changes nothing and only re-persists the current type.
                    default:
                        KidsPaint.this.preferences.setBrushType(KidsPaint.this.brushType);
                }
            }
        });
        // Closing the popup, whether an item was picked or not, re-pushes the current brush type,
        // width and colours; this replaces an eraser effect that was active before the popup
        // opened.
        brushTypeMenu.setOnDismissListener(new QuickAction.OnDismissListener() {
            public void onDismiss() {
                paintWorker.applyEffect(brushType, brushWidth);
                paintWorker.setBrushWidth(brushWidth);
                paintWorker.setBrushColor(backgroundColor, brushColor);
            }
        });
    }

    //	Call this wherever you wanna take action, which requires Permission
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void runPendingAction() {
        // Both storage permissions must be granted before the pending action runs; otherwise a
        // request is made, and onRequestPermissionsResult resumes the action.
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A pendingAction other than "save" or "share" does nothing here.
        if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
            if (pendingAction.equals("save"))
                saveBitmap();
            else if (pendingAction.equals("share"))
                shareBitmap();
        } else
            requestStoragePermissions(this);
    }

    /**
     * Loads the banner in the display_ad view and creates the interstitial; showAdIfReady depends
     * on interstitialAd being assigned here before any click reaches it.
     */
    public void initAds() {
        adView = findViewById(R.id.display_ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Reloading in onAdClosed keeps one interstitial ready after each one is shown.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                super.onAdClosed();
                requestInterstitial();
            }

            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });
        requestInterstitial();
    }

    //    List of Permissions
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestStoragePermissions(Activity activity) {
        // Asks only for storage permissions that are missing, under request code 124, which
        // onRequestPermissionsResult matches; when both are already granted, no request is made
        // and no callback follows.
        List<String> needed = new ArrayList<String>();
        if (isPermissionMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (isPermissionMissing(Manifest.permission.READ_EXTERNAL_STORAGE))
            needed.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (needed.size() > 0) {
            String[] req = new String[needed.size()];
            req = needed.toArray(req);
            // requestPermissions is asynchronous; its outcome arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, req, 124);
        }
    }

    /**
     * Opens a colour picker seeded with the current background colour. Both outcomes count an
     * action and move the highlight back to the brush-type button.
     */
    public void pickBackgroundColor() {
        new AmbilWarnaDialog(this, backgroundColor, new OnAmbilWarnaListener() {
            public void onCancel(AmbilWarnaDialog dialog) {
                incrementAdCounter();
                findViewById(selectedViewId).setBackgroundResource(0);
                findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
                selectedViewId = R.id.brush_type;
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                incrementAdCounter();
                // The new background is pushed with the current brush state and persisted, so it
                // is in effect after a restart.
                backgroundColor = color;
                paintWorker.setBrushColor(backgroundColor, brushColor);
                paintWorker.applyEffect(brushType, brushWidth);
                paintWorker.setBrushWidth(brushWidth);
                preferences.setBgColor(backgroundColor);


                findViewById(selectedViewId).setBackgroundResource(0);
                findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
                selectedViewId = R.id.brush_type;

            }
        }).show();
    }

    /**
     * Opens a colour picker seeded with the current brush colour. Both outcomes count an action
     * and move the highlight back to the brush-type button.
     */
    public void pickBrushColor() {
        new AmbilWarnaDialog(this, brushColor, new OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                incrementAdCounter();
                findViewById(selectedViewId).setBackgroundResource(0);
                findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
                selectedViewId = R.id.brush_type;

            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                incrementAdCounter();
                // The chosen colour is applied to Paintwork and saved as the foreground colour.
                brushColor = color;
                paintWorker.setBrushColor(backgroundColor, brushColor);

                paintWorker.applyEffect(brushType, brushWidth);
                paintWorker.setBrushWidth(brushWidth);
                preferences.setFgColor(color);

                findViewById(selectedViewId).setBackgroundResource(0);
                findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
                selectedViewId = R.id.brush_type;

            }
        }).show();
    }

    //    Check for minimum version of Marshmallow
    public boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Shows the rating dialog on every third call while online and not yet rated, using the stored
     * counter in PaintSettings.
     */
    public void promptRating() {
        if (isNetworkAvailable() == true && preferences.isRated() == false) {
            int reminder = preferences.getMaxAppOpening();
            if (reminder >= 2) {
                // At 2 the counter is set to -1 and then incremented, so it is stored as 0; for
                // example stored values 0, 1 and 2 become 1, 2 and 0, and the dialog appears on
                // the call that finds 2.
                reminder = -1;
                showRatingDialog();
            }
            // When offline or already rated, the counter is neither read nor written.
            reminder++;
            preferences.setMaxAppOpening(reminder);
        }
    }

    /**
     * Marks the app as rated before launching the store page, so promptRating stops asking even if
     * the launch throws.
     */
    public void openMarketPage() {
        preferences.setRated(true);
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (Exception e) {
            Toast.makeText(this, e + "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation before clearing the sheet.
     */
    public void showNewSheetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.new_dialog));
        builder.setMessage(getString(R.string.new_dialog_message));
        // The positive button carries the new_dialog_no text and only dismisses.
        builder.setPositiveButton(getString(R.string.new_dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                incrementAdCounter();
                dialog.cancel();
            }
        });
        // The negative button carries the new_dialog_yes text and is the one that clears the
        // sheet.
        builder.setNegativeButton(getString(R.string.new_dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                incrementAdCounter();
                dialog.cancel();
                resetCanvas();
            }
        });
        builder.show();
    }

    /**
     * Clears the canvas and pushes the current brush state, then reloads the colours and type from
     * preferences and returns the highlight to the brush-type button.
     */
    public void resetCanvas() {
        paintWorker.clearCanvas(); 
        paintWorker.setBrushColor(backgroundColor,brushColor);
        paintWorker.applyEffect(brushType, brushWidth);
        paintWorker.setBrushWidth(brushWidth);
        // These fields are read after the push above, so the reloaded values reach Paintwork only
        // on its next push; brushWidth is not reloaded.
        backgroundColor = preferences.getBgColor();
        brushColor = preferences.getFgColor();
        brushType = (byte) preferences.getBrushType();
        findViewById(selectedViewId).setBackgroundResource(0);
        findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
        selectedViewId = R.id.brush_type;
    }

    /**
     * Builds the rating dialog once and shows the same instance on later calls.
     */
    public void showRatingDialog() {
        // Building once keeps the listeners and the instance that onDestroy releases.
        if (ratingDialog == null) {
            ratingDialog = new Dialog(this);
            ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ratingDialog.setContentView(R.layout.ratingdialog);
            ratingDialog.findViewById(R.id.dialog_rating_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingDialog.dismiss();
                    openMarketPage();
                }
            });
            ratingDialog.findViewById(R.id.dialog_rating_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingDialog.dismiss();
                }
            });
        }
        ratingDialog.show();
    }

    /**
     * Sets up the whole screen in dependency order: ad configuration, settings and the paint view,
     * click wiring, the two dialogs, the popup, then the stored brush state, ads and the rating
     * prompt.
     */
    public void initViews() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The content-rating cap is set before MobileAds.initialize, so the first requests already
        // carry it.
        RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration()
                .toBuilder()
                .setMaxAdContentRating(MAX_AD_CONTENT_RATING_G)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // preferences and paintWorker must exist before setupBrushMenu, loadPreferences and
        // promptRating below use them.
        preferences = new PaintSettings(this);
        paintWorker = findViewById(R.id.paint_worker_id);

        findViewById(R.id.new_sheet).setOnClickListener(this);
        findViewById(R.id.background_color_selector).setOnClickListener(this);

        findViewById(R.id.brush_color_selector).setOnClickListener(this);
        findViewById(R.id.brush_type).setOnClickListener(this);
        findViewById(R.id.eraser).setOnClickListener(this);
        findViewById(R.id.scale_selector).setOnClickListener(this);
        findViewById(R.id.save_bitmap).setOnClickListener(this);
        findViewById(R.id.share_bitmap).setOnClickListener(this);
        findViewById(R.id.free_apps).setOnClickListener(this);
        // The size and exit dialogs are built eagerly because onClick and onKeyDown use them
        // without null checks.
        brushSizeDialog = new Dialog(this);
        brushSizeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        brushSizeDialog.setContentView(R.layout.brushsize);
        brushSizeDialog.findViewById(R.id.brushok).setOnClickListener(this);
        brushSizeDialog.findViewById(R.id.brushcancell).setOnClickListener(this);
        exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exitdialog);
        exitDialog.findViewById(R.id.dialog_exit_close).setOnClickListener(this);
        exitDialog.findViewById(R.id.dialog_exit_done).setOnClickListener(this);
        // Both seek bars live inside the size dialog, so they are looked up through that dialog
        // and not through the activity.
        eraserSeekBar = brushSizeDialog.findViewById(R.id.eraserwidth);
        // Eraser widths range up to 80 and pen widths up to 85; applyPenSizes raises values 0 to
        // 2.
        eraserSeekBar.setMax(80);
        pencilSeekBar = brushSizeDialog.findViewById(R.id.pencilwidth);
        pencilSeekBar.setMax(85);

        findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
        drawingArea = findViewById(R.id.linear);
        // The popup must exist before the brush_type button can be clicked.
        setupBrushMenu();
        loadPreferences();
        initAds();
        promptRating();
    }

    /**
     * Captures the drawing area to a bitmap and hands it to PaintSettings for saving, then
     * restores the view and highlight and may show a due interstitial.
     */
    public void saveBitmap() {
        paintWorker.setBrushColor(backgroundColor,brushColor);

        paintWorker.applyEffect(brushType, brushWidth);
        paintWorker.setBrushWidth(brushWidth);
        // The paintzone view is hidden during the capture and made visible again right after it.
        findViewById(R.id.paintzone).setVisibility(View.GONE);
        drawingArea.setDrawingCacheEnabled(true);
        drawingArea.buildDrawingCache(true);
        // createBitmap copies the drawing cache, so the cache can be disabled and destroyed at
        // once while the copy lives on.
        Bitmap b = Bitmap.createBitmap(drawingArea.getDrawingCache());
        drawingArea.setDrawingCacheEnabled(false);
        drawingArea.buildDrawingCache(false);
        drawingArea.destroyDrawingCache();
        // The bitmap is recycled right after this call returns, so PaintSettings must be done with
        // it by then.
        preferences.saveBitmap(b);
        findViewById(R.id.paintzone).setVisibility(View.VISIBLE);
        if (b != null && !b.isRecycled())
            b.recycle();

        findViewById(selectedViewId).setBackgroundResource(0);
        findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
        selectedViewId = R.id.brush_type;
        // Only saving shows a due interstitial; sharing does not call showAdIfReady.
        showAdIfReady();
    }

    /**
     * Converts seek-bar progress to widths: progress 0, 1 or 2 becomes 2, 3 or 4, and any larger
     * value is used as is, so the smallest width is 2.
     */
    public void applyPenSizes() {
        // For example progress 1 gives width 3, and progress 40 stays 40.
        brushWidth = (byte) (pencilSeekBar.getProgress() <= 2 ? pencilSeekBar.getProgress() + 2 : pencilSeekBar.getProgress());
        eraserWidth = (byte) (eraserSeekBar.getProgress() <= 2 ? eraserSeekBar.getProgress() + 2 : eraserSeekBar.getProgress());
    }

    /**
     * Same capture sequence as saveBitmap, but the copy goes to PaintSettings.shareBitmap and no
     * interstitial is considered.
     */
    public void shareBitmap() {
        paintWorker.setBrushColor(backgroundColor,brushColor);

        paintWorker.applyEffect(brushType, brushWidth);
        paintWorker.setBrushWidth(brushWidth);
        findViewById(R.id.paintzone).setVisibility(View.GONE);
        drawingArea.setDrawingCacheEnabled(true);
        drawingArea.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(drawingArea.getDrawingCache());
        drawingArea.setDrawingCacheEnabled(false);
        drawingArea.buildDrawingCache(false);
        drawingArea.destroyDrawingCache();
        // As with saving, the bitmap is recycled right after the share call returns.
        preferences.shareBitmap(b);
        findViewById(R.id.paintzone).setVisibility(View.VISIBLE);
        if (b != null && !b.isRecycled())
            b.recycle();

        findViewById(selectedViewId).setBackgroundResource(0);
        findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
        selectedViewId = R.id.brush_type;
    }

    /**
     * Most branches count an action first; dialog_exit_done does not, since the activity is
     * finishing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_exit_close:
                incrementAdCounter();
                exitDialog.cancel();
                break;
            // Confirming the exit dialog closes it and finishes the activity.
            case R.id.dialog_exit_done:
                exitDialog.cancel();
                this.finish();
                break;
            // The highlight is moved before the picker opens; the picker is non-blocking, so its
            // callbacks run later and then move the highlight back to brush_type.
            case R.id.background_color_selector:
                incrementAdCounter();
                showAdIfReady();
                findViewById(selectedViewId).setBackgroundResource(0);
                findViewById(R.id.background_color_selector).setBackgroundResource(R.drawable.selected);
                pickBackgroundColor();
                selectedViewId = v.getId();
                break;
            case R.id.scale_selector:
                incrementAdCounter();
                showAdIfReady();
                // The seek bars are preset to the current widths so the dialog opens at the values
                // in use.
                pencilSeekBar.setProgress(brushWidth);
                eraserSeekBar.setProgress(eraserWidth);
                brushSizeDialog.show();
                findViewById(selectedViewId).setBackgroundResource(0);
                findViewById(R.id.scale_selector).setBackgroundResource(R.drawable.selected);
                selectedViewId = v.getId();
                break;
            case R.id.brushcancell:
                incrementAdCounter();
                brushSizeDialog.dismiss();
                findViewById(selectedViewId).setBackgroundResource(0);
                findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
                selectedViewId = R.id.brush_type;
                break;
            // Applies the size dialog: it stays in brush mode unless only the eraser bar was
            // moved, in which case it switches to eraser mode with the new width.
            case R.id.brushok:
                incrementAdCounter();
                // The widths are compared with the raw progress before applyPenSizes. For example,
                // widths 10 and 20 with bars at 10 and 30 mean the pen is unchanged and the eraser
                // moved, so the else branch runs; bars at 12 and 30 take this branch.
                if (brushWidth == (byte) pencilSeekBar.getProgress() && eraserWidth == (byte) eraserSeekBar.getProgress()
                        || brushWidth != (byte) pencilSeekBar.getProgress()) {
                    applyPenSizes();
                    paintWorker.applyEffect(brushType, brushWidth);
                    paintWorker.setBrushWidth(brushWidth);
                    paintWorker.setBrushColor(backgroundColor, brushColor);
                    brushSizeDialog.dismiss();
                    findViewById(R.id.scale_selector).setBackgroundResource(0);
                    findViewById(R.id.brush_type).setBackgroundResource(R.drawable.selected);
                    selectedViewId = R.id.brush_type;
                } else {
                    // Eraser mode passes effect 7 with the pen width, then sets the eraser width
                    // as the stroke width, the same pair of calls the eraser button makes.
                    applyPenSizes();
                    paintWorker.applyEffect((byte) 7, brushWidth);
                    paintWorker.setBrushWidth(eraserWidth);
                    paintWorker.setBrushColor(backgroundColor, brushColor);
                    findViewById(R.id.scale_selector).setBackgroundResource(0);
                    findViewById(R.id.eraser).setBackgroundResource(R.drawable.selected);
                    selectedViewId = R.id.eraser;
                    brushSizeDialog.dismiss();
                }
                // Both sizes are persisted whichever branch ran.
                preferences.setPenSize(brushWidth);
                preferences.setEraserSize(eraserWidth);
                break;
            case R.id.brush_color_selector:
                incrementAdCounter();
                showAdIfReady();
                pickBrushColor();
                findViewById(selectedViewId).setBackgroundResource(0);
                v.setBackgroundResource(R.drawable.selected);
                selectedViewId = v.getId();
                break;
            // Switches Paintwork to the eraser without changing brushType, so a later brush push
            // returns to the last brush.
            case R.id.eraser:
                incrementAdCounter();
                paintWorker.applyEffect((byte) 7, brushWidth);
                paintWorker.setBrushWidth(eraserWidth);
                findViewById(selectedViewId).setBackgroundResource(0);
                v.setBackgroundResource(R.drawable.selected);
                selectedViewId = v.getId();
                break;
            // Opens a store search only when online; a successful launch returns early and skips
            // the toast.
            case R.id.free_apps:
                incrementAdCounter();
                String message;
                if (isNetworkAvailable() == true) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher")));
                        return;
                    } catch (Exception e) {
                        message = e + "";
                    }
                } else
                    message = "DATA CONNECTION UNAVAILABLE";
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.new_sheet:
                incrementAdCounter();
                showAdIfReady();
                showNewSheetDialog();
                break;
            case R.id.brush_type:
                incrementAdCounter();
                showAdIfReady();
                brushTypeMenu.show(v);
                findViewById(selectedViewId).setBackgroundResource(0);
                v.setBackgroundResource(R.drawable.selected);
                selectedViewId = v.getId();
                break;
            case R.id.save_bitmap:
                incrementAdCounter();
                pendingAction = "save";
                // Before Marshmallow the storage permissions are granted at install, so the action
                // runs directly; from Marshmallow on it goes through the permission check.
                if (needsRuntimePermissions() == true)
                    runPendingAction();
                else
                    saveBitmap();
                break;
            case R.id.share_bitmap:
                incrementAdCounter();
                pendingAction = "share";
                if (needsRuntimePermissions() == true)
                    runPendingAction();
                else
                    shareBitmap();
                break;
        }
    }

    /**
     * initViews needs the painter layout to be inflated first, because every lookup in it uses
     * findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.painter);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the menu exist, so each menu key press calls onPrepareOptionsMenu,
        // which toggles the paintzone.
        return true;
    }

    /**
     * Releases the ad, the paint view's resources and every dialog's view tree, then the screen
     * root, before calling super.
     */
    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        // paintWorker is used without a null check, so onDestroy relies on initViews having run in
        // onCreate.
        paintWorker.releaseResources();
        if (ratingDialog != null)
            releaseViews(ratingDialog.findViewById(R.id.rating_window_parent));
        if (exitDialog != null)
            releaseViews(exitDialog.findViewById(R.id.exit_window_parent));
        if (brushSizeDialog != null)
            releaseViews(brushSizeDialog.findViewById(R.id.brushsize_parent));
        // The activity root is released last, after the dialog trees, which are separate windows.
        releaseViews(findViewById(R.id.painter_parent));
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event opens the exit dialog; auto-repeat events from a held key
        // fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            exitDialog.show();
            // the exit dialog decides whether to finish
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The banner is paused before super.onPause and resumed after the null check in onResume, and
     * the check covers a banner that was never created.
     */
    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each time the options menu is prepared, the paint zone is toggled between hidden and
        // shown. Returning false shows no menu, so the next menu key press prepares it again.
        if (paintZoneVisible == true) {
            findViewById(R.id.paintzone).setVisibility(View.GONE);
            paintZoneVisible = false;
            return false;
        } else {
            findViewById(R.id.paintzone).setVisibility(View.VISIBLE);
            paintZoneVisible = true;
            return false;
        }
    }

    /**
     * Handles the storage request made with code 124 and passes any other code to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 124:
                // anyDenied turns true as soon as any result is denied. An empty result array, as
                // when the request is cancelled, leaves it false and goes straight on to save or
                // share.
                boolean anyDenied = false;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        anyDenied = true;
                    }
                }
                if (anyDenied == true) {
                    // When a permission is denied and no rationale applies, the app details
                    // settings page is opened with a hint toast; when a rationale would be shown,
                    // nothing happens and the user can tap save or share again.
                    if (shouldShowPermissionRationale() == false) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        Toast.makeText(this, "->Permissions->Enable Storage", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any pendingAction other than "save" resumes as a share.
                    if (pendingAction.equals("save"))
                        saveBitmap();
                    else
                        shareBitmap();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The banner resumes only if it exists, which matches the pause guard.
     */
    @Override
    protected void onResume() {
        if (adView != null)
            adView.resume();
        super.onResume();
    }
}
