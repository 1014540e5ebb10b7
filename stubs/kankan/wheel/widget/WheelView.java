// Small replacement for the wheel widget library (not served by any registry).
// Shows the current item between its two neighbours (dimmed); tapping the upper third
// steps back, the lower third steps forward. Indexes wrap when cyclic, clamp otherwise.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {

    private WheelViewAdapter adapter;
    private int currentItem;
    private boolean cyclic;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(currentItem);
    }

    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuild();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        currentItem = normalize(index);
        rebuild();
    }

    /** Wraps (cyclic) or clamps index into the adapter's range; -1 if it is out of range otherwise. */
    private int resolve(int index, boolean clamp) {
        int count = adapter != null ? adapter.getItemsCount() : 0;
        if (count <= 0) {
            return clamp ? 0 : -1;
        }
        if (cyclic) {
            return ((index % count) + count) % count;
        }
        if (index >= 0 && index < count) {
            return index;
        }
        return clamp ? Math.max(0, Math.min(count - 1, index)) : -1;
    }

    private int normalize(int index) {
        // Before an adapter is set the index is kept as given.
        return adapter == null ? index : resolve(index, true);
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null || adapter.getItemsCount() <= 0) {
            return;
        }
        for (int offset = -1; offset <= 1; offset++) {
            int index = resolve(currentItem + offset, false);
            View row = adapter.getItem(index >= 0 ? index : currentItem, null, this);
            if (row == null) {
                continue;
            }
            if (index < 0) {
                row.setVisibility(INVISIBLE); // keeps the height stable at the ends
            } else if (offset != 0) {
                row.setAlpha(0.4f);
            }
            addView(row);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float third = getHeight() / 3f;
            if (event.getY() < third) {
                setCurrentItem(currentItem - 1);
            } else if (event.getY() > 2 * third) {
                setCurrentItem(currentItem + 1);
            }
        }
        return true;
    }
}
