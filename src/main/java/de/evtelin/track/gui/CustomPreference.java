/*
 * Draws a settings row that shows when automatic tracking will next start. It chooses between
 * interval tracking and fixed timings by comparing the row's title with two string resources. For
 * interval rows the enabled state comes from a preference flag; for fixed rows it comes from
 * whether any stored exact timing is active. When the stored next start lies in the past, the
 * matching receiver is run synchronously to compute and save a new one. The value is then read
 * again before it is formatted and shown in bold.
 */
package de.evtelin.track.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evtelin.automatic.ExactTimeReceiver;
import de.evtelin.automatic.IntervalReceiver;
import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.Logger;
import de.evtelin.utils.Utils;

import java.util.ArrayList;

public class CustomPreference extends Preference {
    /**
     * Kept as a field, although each onCreateView call replaces it with a newly inflated row.
     */
    private View mRowView;

    public CustomPreference(Context context) {
        super(context);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        mRowView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.preferences_row_view, parent,
                        false);

        TextView tv = (TextView) mRowView.findViewById(R.id.next_start_in);

        SharedPreferences mPrefs = getContext().getSharedPreferences(
                AutoTrackingSettings.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        // Titles matching neither resource leave the text view with its layout default.
        if (getTitle().equals(getContext().getText(R.string.interval_timings))) {
            boolean isActiv = mPrefs.getBoolean("activate_interval_tracking", false);
            if (isActiv) {
                long startTime_interval = mPrefs.getLong(
                        "interval.next.start", 0);
                // Logs the milliseconds left before recalculation; a negative number means the
                // stored start has already passed.
                Logger.log("Dayly  repeat b "
                        + (startTime_interval - System.currentTimeMillis()));
                // A missing value reads as 0, which is always below the current time, so the first
                // display also triggers a calculation. The receiver writes the new time before the
                // second read.
                if (startTime_interval < System.currentTimeMillis()) {
                    // start calculate method and change var
                    calculateNextStart("de.evtelin.intent.interval");
                    startTime_interval = mPrefs.getLong(
                            "interval.next.start", 0);

                }
                Logger.log("Dayly  repeat a "
                        + (startTime_interval - System.currentTimeMillis()));
                // Formats the timestamp through Utils.time2Date, passing the two at_o_clock
                // strings as plain text.
                tv.setText(Utils.time2Date(startTime_interval,
                        getContext().getText(R.string.at_o_clock).toString(),
                        getContext().getText(R.string.at_o_clock2).toString()));
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setText(R.string.not_activ);
            }
        } else if (getTitle().equals(getContext().getText(R.string.fixed_timings))) {

            DBmanager db = new DBmanager(getContext());
            db.open();
            // The database is opened and closed around this single read. The row counts as active
            // as soon as one timing is active; an empty list leaves it inactive.
            ArrayList<Utils.SpecialTimings> list = db.getAffectedDays_Exact();
            db.close();

            boolean isActiv = false;
            for (Utils.SpecialTimings timing : list) {
                if (timing.isActive()) {
                    isActiv = true;
                    break;
                }
            }
            if (isActiv) {
                long startTime_exact = mPrefs.getLong("exact.next.start", 0);
                Logger.log("Weekly repeat b "
                        + (startTime_exact - System.currentTimeMillis()));
                // Same recalculate-then-reread sequence as the interval branch, but with the exact
                // key and receiver.
                if (startTime_exact < System.currentTimeMillis()) {

                    // start calculate method and change var
                    calculateNextStart("de.evtelin.intent.exact");
                    startTime_exact = mPrefs.getLong("exact.next.start", 0);
                }
                Logger.log("Weekly repeat a "
                        + (startTime_exact - System.currentTimeMillis()));

                tv.setText(Utils.time2Date(startTime_exact,
                        getContext().getText(R.string.at_o_clock).toString(),
                        getContext().getText(R.string.at_o_clock2).toString()));

                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setText(R.string.not_activ);
            }
        }

        return mRowView;
    }

    /**
     * Has the receiver of the given action (IntervalReceiver or ExactTimeReceiver), called directly
     * with firstStart set, compute and store the next start, so the value read afterwards is the
     * new one.
     */
    void calculateNextStart(String intent_str) {

        Intent i = new Intent(intent_str);

        // Any action other than the exact one selects IntervalReceiver. onReceive is a direct call
        // here, so it runs on the calling thread and finishes before this method returns.
        i.putExtra("firstStart", true);
        (intent_str.equals("de.evtelin.intent.exact") ? new ExactTimeReceiver() : new IntervalReceiver()).onReceive(getContext(), i);

    }

}
