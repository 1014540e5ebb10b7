// Small replacement for the wheel widget library (not served by any registry):
// items are the elements of an array, each shown as item.toString().
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items != null ? items.length : 0;
    }

    @Override
    protected CharSequence getItemText(int index) {
        T item = items[index];
        return item != null ? item.toString() : "";
    }
}
