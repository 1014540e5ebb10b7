// Small replacement for the wheel widget library (not served by any registry):
// what a WheelView needs from its adapter.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    /** Number of items; indexes run from 0 to getItemsCount() - 1. */
    int getItemsCount();

    /** View for the item at index (convertView may be reused, may be null); null if index is out of range. */
    View getItem(int index, View convertView, ViewGroup parent);
}
