// Small replacement for the wheel widget library (not served by any registry):
// base adapter that inflates an item layout and puts the item's text into one of its TextViews.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    protected final Context context;
    private int itemResource;     // 0: a plain TextView is used
    private int itemTextResource; // 0: the item's root view must be the TextView

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public void setItemResource(int layoutId) {
        this.itemResource = layoutId;
    }

    public void setItemTextResource(int textViewId) {
        this.itemTextResource = textViewId;
    }

    /** Text shown for the item at index (0 <= index < getItemsCount()). */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView;
        if (view == null) {
            view = itemResource != 0
                    ? LayoutInflater.from(context).inflate(itemResource, parent, false)
                    : new TextView(context);
        }
        View text = itemTextResource != 0 ? view.findViewById(itemTextResource) : null;
        if (text == null) {
            text = view; // fall back to the root view if it is a TextView
        }
        if (text instanceof TextView) {
            ((TextView) text).setText(getItemText(index));
        }
        return view;
    }
}
