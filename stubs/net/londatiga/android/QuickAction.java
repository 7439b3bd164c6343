/*
 * Stand-in for the QuickAction library's popup menu, which no registry here serves: a popup
 * anchored below a view, one icon per item, with only what the app uses.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {
    public static final int VERTICAL = 1;

    private final PopupWindow window;
    private final LinearLayout track;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private OnActionItemClickListener itemClickListener;

    public QuickAction(Context context, int orientation) {
        track = new LinearLayout(context);
        track.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem item) {
        final int position = items.size();
        final int actionId = item.getActionId();
        items.add(item);
        TextView entry = new TextView(track.getContext());
        entry.setText(item.getTitle());
        entry.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        entry.setPadding(8, 8, 8, 8);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(QuickAction.this, position, actionId);
                // Every click dismisses the popup here, whereas the library keeps it open for
                // sticky items.
                window.dismiss();
            }
        });
        track.addView(entry);
    }

    public ActionItem getActionItem(int index) {
        return items.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Called after any dismissal, item clicks included; the library calls it only when
                // no item was chosen.
                listener.onDismiss();
            }
        });
    }

    public void show(View anchor) {
        // Always drops below the anchor, whereas the library places the popup above or below by
        // available room and draws an arrow.
        window.showAsDropDown(anchor);
    }

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
