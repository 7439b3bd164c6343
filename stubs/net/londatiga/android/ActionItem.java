/*
 * Stand-in for the QuickAction library's ActionItem, which no registry here serves: one entry of
 * a QuickAction menu, with only what the app uses.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
    private final int actionId;
    private final String title;
    private final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    /**
     * Package-private in this stub; the library's getter is public.
     */
    String getTitle() {
        return title;
    }

    Drawable getIcon() {
        return icon;
    }
}
