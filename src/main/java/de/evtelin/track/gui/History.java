/*
 * Shows the most recent tracking records as a list and offers follow-up actions when a row is
 * tapped. onResume reloads up to 35 records through getHistory each time the screen comes back,
 * and rebuilds HistoryArrayAdapter over that array. The adapter picks each row's title, icon,
 * background and text from the record's request_response and type codes. Tapping a row opens one
 * of two option dialogs, and both hand work back to MainActivity's static methods. The history
 * array is shared by the adapter, the click handler and addNewElement, so list positions always
 * index into it.
 */
package de.evtelin.track.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evtelin.models.Tracking;
import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.ContactManager;
import de.evtelin.utils.Logger;
import de.evtelin.utils.Utils;

public class History extends ListActivity {
    /**
     * The array the current adapter was built from; onListItemClick reads it by list position, so
     * it must be replaced together with the adapter.
     */
    Tracking[] history;
    HistoryArrayAdapter adapter;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joins the app name and the history label with a space, e.g. "<app name> <history>".
        this.setTitle(this.getText(R.string.app_name) + " "
                + this.getText(R.string.history));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume rather than once in onCreate, so records added while another
        // screen was in front appear on return.
        history = getHistory(35);
        // getHistory returns null when the database read fails; in that case no adapter is set and
        // the list keeps whatever it showed before.
        if (this.history != null) {
            adapter = new HistoryArrayAdapter(this, this.history);
            setListAdapter(adapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position matches the array index because the adapter was built directly from this array.
        final Tracking h = this.history[position];
        // Only rows with request_response 2 or 1 open a dialog; taps on rows with any other code
        // do nothing.
        if (h.request_response == 2) {
            historyResponseOptions(h);
        } else if (h.request_response == 1) {
            historyRequestOptions(h);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void historyResponseOptions(final Tracking h) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getText(R.string.history_option));
        String s;
        // Addresses shorter than 3 characters, including an empty one, fall back to the raw
        // coordinates, e.g. x 52.5 and y 13.4 give "52.5, 13.4".
        if (h.address.length() < 3)
            s = h.x + ", " + h.y;
        else
            s = h.address;
        String contactName = ContactManager.getContactName(getBaseContext(), h.sendersNumber);
        // The array order fixes the indices that the click listener tests: 0 shows the map, 1
        // navigates, 2 tracks the sender.
        Utils.Tuple options[] = {new Utils.Tuple(R.drawable.ad_location_map, getText(R.string.show_in_maps) + ": \"" + s + "\""),
                new Utils.Tuple(R.drawable.ad_location_directions, getText(R.string.navigate_to) + ": \"" + s + "\""),
                new Utils.Tuple(R.drawable.ad_search, getText(R.string.track) + ": \"" + contactName + "\"")};
        TupleDialogAdapter adapter = new TupleDialogAdapter(this, R.layout.list_row, options);
        alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Tracking and showing on the map both hand control to MainActivity and close this
                // screen, so the user sees the result there; navigation leaves the history open
                // underneath.
                if (which == 2) {
                    MainActivity.addNumber4Tracking(h.sendersNumber, null);
                    History.this.finish();
                } else if (which == 0) {
                    MainActivity.setMarker(h, true, false);
                    History.this.finish();
                } else if (which == 1) {
                    try {
                        // Uses the google.navigation URI scheme with latitude and longitude; if no
                        // installed app handles it, startActivity throws and the catch below shows
                        // a toast instead of crashing.
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:ll=" + h.x + ","
                                        + h.y));
                        // NEW_TASK is needed because the activity is started from the base context
                        // rather than from this Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getBaseContext().startActivity(i);
                    } catch (Exception e) {
                        Logger.log("Error on starting Navigation " + e.getMessage());
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(),
                                "Can't find Google Navigation",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        alert.create().show();
    }

    void historyRequestOptions(final Tracking h) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getText(R.string.history_option));
        String contactName = ContactManager.getContactName(getBaseContext(), h.sendersNumber);
        // Request rows have no position to show or navigate to, so tracking the sender is the only
        // option.
        Utils.Tuple options[] = {new Utils.Tuple(R.drawable.ad_search, getText(R.string.track) + ": \"" + contactName + "\"")};
        TupleDialogAdapter adapter = new TupleDialogAdapter(this, R.layout.list_row, options);
        alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
            // With a single option, position is always 0 and is not checked.
            public void onClick(DialogInterface dialog, int position) {
                MainActivity.addNumber4Tracking(h.sendersNumber, null);
                History.this.finish();
            }
        });
        alert.show();
    }

    /**
     * Builds one row per Tracking from the same array it was given, choosing the look from
     * request_response and type.
     */
    public class HistoryArrayAdapter extends ArrayAdapter<Tracking> {
        private final Context context;
        private final Tracking[] values;
        /**
         * The four title strings are read once in the constructor instead of on every getView
         * call.
         */
        private String received_Track_Request;
        private String sent_Track_Request;
        private String received_Track_Response;
        private String sent_Track_Response;


        public HistoryArrayAdapter(Context context, Tracking[] values) {
            super(context, R.layout.history_element, values);
            this.context = context;
            this.values = values;
            received_Track_Request = (String) context
                    .getText(R.string.received_Track_Request);
            sent_Track_Request = (String) context
                    .getText(R.string.sent_Track_Request);
            received_Track_Response = (String) context
                    .getText(R.string.received_Track_Response);
            sent_Track_Response = (String) context
                    .getText(R.string.sent_Track_Response);
        }

        /**
         * Each call inflates a fresh row and ignores convertView. Because of that, a gray
         * background set for one record cannot carry over to another row, so branches without
         * setBackgroundColor need no reset.
         */
        @SuppressLint("ViewHolder")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.history_element, parent,
                    false);
            TextView title = (TextView) rowView
                    .findViewById(R.id.title);
            TextView text = (TextView) rowView
                    .findViewById(R.id.text);
            ImageView icon = (ImageView) rowView
                    .findViewById(R.id.icon);
            Tracking h = values[position];

            // For codes 1 and 2, type 4 selects the "received" title and icon and type 3 the
            // "sent" ones. Any other type leaves the layout's default title and icon, but the text
            // line is still filled.
            if (h.request_response == 1) {
                if (h.type == 4) {
                    title.setText(received_Track_Request);
                    icon.setImageResource(R.drawable.track_req_in);
                } else if (h.type == 3) {
                    title.setText(sent_Track_Request);
                    // Half-transparent gray (alpha 128 of 255) marks sent requests, received
                    // responses and the 5, 7 and 9 error rows; other rows keep the layout
                    // background.
                    rowView.setBackgroundColor(Color
                            .argb(128, 170, 170, 170));
                    icon.setImageResource(R.drawable.track_req_out);
                }
                text.setText(ContactManager.getContactName(context, h.sendersNumber)
                        + ", " + Utils.getCurrentTime(h.trackingEndTime));
            } else if (h.request_response == 2) {
                if (h.type == 4) {
                    title.setText(received_Track_Response);
                    rowView.setBackgroundColor(Color
                            .argb(128, 170, 170, 170));
                    icon.setImageResource(R.drawable.track_res_in);
                } else if (h.type == 3) {
                    title.setText(sent_Track_Response);
                    icon.setImageResource(R.drawable.track_res_out);
                }
                // With an empty address the first line shows coordinates and accuracy, e.g. "52.5
                // 13.4 (+/-12m)" for accuracy 12.7 because the cast truncates. Otherwise it shows
                // "address (12m)". The contact name and time follow on a second line.
                text.setText((h.address.equals("") ? "" + h.x + " " + h.y + " (+/-"
                        + (int) (h.accuracy) + "m)\n" : h.address + " ("
                        + (int) (h.accuracy) + "m)\n")
                        + ContactManager.getContactName(context, h.sendersNumber) + ", "
                        + Utils.getCurrentTime(h.trackingEndTime));
            } else if (h.request_response == 5) {
                icon.setImageResource(R.drawable.track_req_err);
                rowView.setBackgroundColor(Color
                        .argb(128, 170, 170, 170));
                title.setText(R.string.location_error);
                text.setText(History.this.getString(R.string.phone_not_found)
                        + ", " + Utils.getCurrentTime(h.trackingEndTime));
            } else if (h.request_response == 7) {
                icon.setImageResource(R.drawable.track_res_err);
                rowView.setBackgroundColor(Color
                        .argb(128, 170, 170, 170));
                title.setText(R.string.location_services_title);
                String txt = History.this.getString(R.string.location_services_answer);
                // The string resource is used as a format template, and the sender's contact name
                // is substituted into it.
                txt = String.format(txt, ContactManager.getContactName(context, h.sendersNumber));
                text.setText(txt
                        + ", " + Utils.getCurrentTime(h.trackingEndTime));
            } else if (h.request_response == 9) {
                icon.setImageResource(R.drawable.track_res_err);
                rowView.setBackgroundColor(Color
                        .argb(128, 170, 170, 170));
                title.setText(R.string.not_on_whitelist_title);
                String txt = History.this.getString(R.string.not_on_whitelist_answer);
                txt = String.format(txt, ContactManager.getContactName(context, h.sendersNumber));
                text.setText(txt
                        + ", " + Utils.getCurrentTime(h.trackingEndTime));

            } else if (h.request_response == 6) {
                // Codes 6, 8 and 10 follow the same pattern as 7 and 9, with different texts, but
                // keep the default background.
                icon.setImageResource(R.drawable.track_res_err);
                title.setText(R.string.location_services_title);
                String txt = History.this.getString(R.string.location_services_msgg);
                txt = String.format(txt, ContactManager.getContactName(context, h.sendersNumber));
                text.setText(txt + ", " + Utils.getCurrentTime(h.trackingEndTime));

            } else if (h.request_response == 8) {
                icon.setImageResource(R.drawable.track_res_err);
                title.setText(R.string.not_on_whitelist_title);
                String txt = History.this.getString(R.string.not_on_whitelist_msgg);
                txt = String.format(txt, ContactManager.getContactName(context, h.sendersNumber));
                text.setText(txt + ", " + Utils.getCurrentTime(h.trackingEndTime));
            } else if (h.request_response == 10) {
                icon.setImageResource(R.drawable.track_req_err);
                title.setText(R.string.location_request_error);
                String txt = History.this.getString(R.string.location_request_without_permissions);
                txt = String.format(txt, ContactManager.getContactName(context, h.sendersNumber));
                text.setText(txt + ", " + Utils.getCurrentTime(h.trackingEndTime));
            } else if (h.request_response == 12) {
                icon.setImageResource(R.drawable.track_req_in);
                // Codes 12 and 13 reuse the received-request title with an added qualifier in
                // parentheses, e.g. "<received request> (<interval>)".
                title.setText(received_Track_Request + " (" + History.this.getString(R.string.interval) + ")");
                text.setText(ContactManager.getContactName(context, h.sendersNumber)
                        + ", " + Utils.getCurrentTime(h.trackingEndTime));
            } else if (h.request_response == 13) {
                icon.setImageResource(R.drawable.track_req_in);
                title.setText(received_Track_Request + " (" + History.this.getString(R.string.exact) + ")");
                text.setText(ContactManager.getContactName(context, h.sendersNumber)
                        + ", " + Utils.getCurrentTime(h.trackingEndTime));
            } else {
                // For an unknown code the row is still returned, with the layout's default title,
                // text and icon.
                System.out.println("Error - " + h.toString());
            }
            return rowView;
        }
    }

    /**
     * Returns up to mLength records from the database, or null if opening or reading it throws.
     */
    Tracking[] getHistory(int mLength) {
        Tracking h[] = null;
        try {
            DBmanager db = new DBmanager(this);
            // open is called only when the manager is not already open.
            if (!db.isOpened()) {
                db.open();
            }
            h = db.getHistory(mLength, true);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return h;
    }

    void addNewElement(Tracking h) {
        // Copies into a new array one element longer, because Java arrays cannot grow. With 35
        // records the new one lands at index 35.
        Tracking[] trackings = new Tracking[this.history.length + 1];
        System.arraycopy(this.history, 0, trackings, 0, this.history.length);
        trackings[this.history.length] = h;
        this.history = trackings;
        // the adapter is backed by a fixed-size array, so it is rebuilt instead of appended to
        adapter = new HistoryArrayAdapter(this, this.history);
        setListAdapter(adapter);

    }
}
