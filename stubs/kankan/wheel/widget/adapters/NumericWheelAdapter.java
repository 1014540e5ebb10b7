// Small replacement for the wheel widget library (not served by any registry):
// items are the numbers min..max, each shown as String.format(format, number).
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        super(context);
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return Math.max(0, max - min + 1);
    }

    @Override
    protected CharSequence getItemText(int index) {
        int value = min + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
