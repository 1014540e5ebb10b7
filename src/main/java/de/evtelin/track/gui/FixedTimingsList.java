/*
 * Screen for managing weekly exact-time schedules: each entry has a weekday, hour, minute, phone
 * number, label and active flag, and is stored through DBmanager. A tap toggles an entry's active
 * flag. A long press offers edit or delete, and the add button opens the same edit dialog empty.
 * Every change is written to the database first and then reScheduleNextStart re-sends the
 * exact-time broadcast on a background thread. Rows are drawn by the inner FixedTimingsAdapter,
 * which reads the activity's list field. The lifecycle methods at the end set PasswordActivity's
 * flag that decides whether the PIN dialog appears on return.
 */
package de.evtelin.track.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.evtelin.automatic.ExactTimeReceiver;
import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.ContactManager;
import de.evtelin.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class FixedTimingsList extends ActionBarActivity {
    /**
     * Shared by the click handlers and FixedTimingsAdapter; saving in the add dialog replaces it
     * with a fresh query, and the adapter still shows the new rows because it reads this field
     * instead of the array it was built with.
     */
    ArrayList<Utils.SpecialTimings> list;
    FixedTimingsAdapter adapter;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fixed_timings_list);
        mContext = this;
        setTitle(R.string.fixed_timings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);  // Enable UP navigation button.
        }

        ListView fixed_timings_list = (ListView) findViewById(R.id.fixed_timings_list);
        // Loaded once here; afterwards entries are changed or removed in place, or the whole list
        // is reloaded after a save.
        DBmanager db = new DBmanager(this);
        db.open();
        list = db.getAffectedDays_Exact();
        db.close();
        adapter = new FixedTimingsAdapter(this, R.layout.timings_row, list);

        fixed_timings_list.setAdapter(adapter);
        fixed_timings_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long aid) {
                Utils.SpecialTimings timing = list.get(position);
                // The same object is flipped, written back, stored under its id and then the
                // schedule is rebuilt, so enabling or disabling an entry takes effect without
                // leaving the screen.
                timing.setActive(!timing.isActive());
                list.set(position, timing);
                adapter.notifyDataSetChanged();

                DBmanager db = new DBmanager(mContext);
                db.open();
                db.updateExactTimingSchedule(timing.getId(), timing);
                db.close();

                reScheduleNextStart();
            }
        });
        fixed_timings_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long aid) {
                // Final so the dialog listener below can capture the entry that was long-pressed.
                final Utils.SpecialTimings timing = list.get(position);

                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                CharSequence[] options = {mContext.getText(R.string.edit), mContext.getText(R.string.delete)};

                alert.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Option 0 is edit and 1 is delete, matching the order of the options
                        // array above.
                        if (which == 0) {
                            showAddDialog(timing);
                        } else if (which == 1) {
                            DBmanager db = new DBmanager(mContext);
                            db.open();
                            db.deleteExactTimingSchedule(timing.getId());
                            db.close();
                            // Runs after the database delete; list.remove(Object) drops the first
                            // element equal to timing, here the object taken from this list.
                            list.remove(timing);
                            adapter.notifyDataSetChanged();
                            reScheduleNextStart();
                        }
                    }
                });
                alert.show();

                // Returning true consumes the long press, so the tap handler does not also toggle
                // the entry.
                return true;
            }
        });


        Button add = (Button) findViewById(R.id.add_timing);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog(null);
            }
        });

        // Passes this activity and a Handler created on the main thread to PasswordActivity.
        PasswordActivity.init(FixedTimingsList.this, new Handler());


    }

    /**
     * A null timing means a new entry: the wheels start at the current time and weekday and the
     * saved entry gets id -1. Otherwise the wheels, label and number are prefilled and the save
     * updates the existing id. Both modes use the same title.
     */
    private void showAddDialog(final Utils.SpecialTimings timing) {
        final boolean doEdit = timing != null;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fixed_timings_add, null);


        alert.setTitle(R.string.add_new_title);

        final WheelView hours = (WheelView) layout.findViewById(R.id.hour);
        // Hour values 0..23 and minute values 0..59 start at zero, so a wheel's current index
        // equals the hour or minute it shows; only the minute wheel wraps around.
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);

        final WheelView mins = (WheelView) layout.findViewById(R.id.mins);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);

        final WheelView day = (WheelView) layout.findViewById(R.id.day);
        // Seven positions, 0..6, showing day1 to day7; map2Day and map2JavaDay convert between
        // these positions and Calendar day numbers.
        ArrayWheelAdapter<String> dayAdapter = new ArrayWheelAdapter<String>(this, getWeekDays());
        dayAdapter.setItemResource(R.layout.wheel_text_item);
        dayAdapter.setItemTextResource(R.id.text);
        day.setViewAdapter(dayAdapter);

        if (doEdit) {
            hours.setCurrentItem(timing.getHour());
            mins.setCurrentItem(timing.getMin());
            day.setCurrentItem(map2Day(timing.getDay()));

        } else {
            // Example: on a Sunday Calendar.DAY_OF_WEEK is 1, and map2Day turns that into wheel
            // position 6.
            Calendar calendar = Calendar.getInstance();
            hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
            mins.setCurrentItem(calendar.get(Calendar.MINUTE));
            day.setCurrentItem(map2Day(calendar.get(Calendar.DAY_OF_WEEK)));
        }

        final TextView tvLabel = (TextView) layout.findViewById(R.id.tvLabel);
        if (doEdit)
            tvLabel.setText(timing.getLabel());

        final AutoCompleteTextView atvRecipient = (AutoCompleteTextView) layout.findViewById(R.id.atvRecipient);
        addContactsAdapter(atvRecipient);
        if (doEdit)
            atvRecipient.setText(timing.getPhoneNumber());

        alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Nothing to do here; the real listener is set after show()
                // so the dialog stays open on invalid input
            }
        });
        alert.setNegativeButton(android.R.string.cancel, null);


        alert.setView(layout);
        final AlertDialog dialog = alert.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLabelValide = false;
                String label = tvLabel.getText().toString();
                // The label must have at least three characters, so "ab" is rejected and "abc" is
                // accepted.
                if (label.length() >= 3)
                    isLabelValide = true;
                // The number is normalised first, and the regex check runs on it without the
                // separators that formatting adds.
                String number = validateNumber(atvRecipient.getText().toString());
                boolean isNumberValid = isPhoneNumberValid(PhoneNumberUtils.stripSeparators(number));


                if (isLabelValide && isNumberValid) {
                    // A new entry is built with id -1; only an edit carries the existing id into
                    // updateExactTimingSchedule.
                    int id = -1;
                    if (doEdit) {
                        id = timing.getId();
                    }
                    // The stored number is the formatted string from validateNumber, not the
                    // stripped form that was checked above.
                    Utils.SpecialTimings newTiming = new Utils.SpecialTimings(id,
                            map2JavaDay(day.getCurrentItem()),
                            hours.getCurrentItem(),
                            mins.getCurrentItem(),
                            number,
                            label,
                            true);
                    DBmanager db = new DBmanager(mContext);
                    db.open();
                    if (doEdit)
                        db.updateExactTimingSchedule(newTiming.getId(), newTiming);
                    else
                        db.addExactTimingSchedule(newTiming);
                    // Reloading replaces list with a new object; the adapter sees the new rows
                    // because it reads the field.
                    list = db.getAffectedDays_Exact();
                    db.close();

                    dialog.dismiss();
                    adapter.notifyDataSetChanged();
                    reScheduleNextStart();
                } else {
                    // The dialog stays open. Each failed rule adds one line to the toast and
                    // bounces its field; for example, a two-letter label with a valid number gives
                    // only the label line.
                    String out = "";
                    Animation animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
                    if (!isLabelValide) {
                        out += "- At least 3 characters\n";
                        tvLabel.startAnimation(animBounce);
                    }
                    if (!isNumberValid) {
                        out += "- Number is not valid";
                        atvRecipient.startAnimation(animBounce);
                    }
                    System.out.println(out);
                    Toast.makeText(mContext, out, Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Only spaces are removed before formatting; other separators are handled by formatNumber and,
     * for the check, by stripSeparators.
     */
    String validateNumber(String number) {
        return PhoneNumberUtils.formatNumber(number.replaceAll(" ", "")); //Removes whitespaces from the number
    }

    /**
     * Requires a whole-string match of an optional leading plus followed by 5 to 17 digits:
     * "+12345678" passes, while "1234" (too short) and "12a456" (contains a letter) fail.
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        boolean isValid = false;
        String expression = "[+]?\\d{5,17}";
        CharSequence inputStr = phoneNumber;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }


    public String[] getWeekDays() {
        String days[] = new String[]{
                mContext.getString(R.string.day1),
                mContext.getString(R.string.day2),
                mContext.getString(R.string.day3),
                mContext.getString(R.string.day4),
                mContext.getString(R.string.day5),
                mContext.getString(R.string.day6),
                mContext.getString(R.string.day7)
        };
        return days;
    }

    /**
     * Converts a wheel position to a Calendar day number: positions 0..5 become 2..7 (MONDAY to
     * SATURDAY) and 6 becomes 1 (SUNDAY).
     */
    int map2JavaDay(int position) {
        return position == 6 ? 1 : position + 2;
    }

    String javaDay2Str(int javaDay) {
        String days[] = getWeekDays();
        // Picks the display name for a Calendar day number: 1 reads days[6] and 2..7 read
        // days[0..5]; values below 1 index outside the array.
        return javaDay == 1 ? days[6] : days[javaDay - 2];
    }

    int map2Day(int position) {
        System.out.println("days " + position);
        // Inverse of map2JavaDay: 1 becomes 6 and 2..7 become 0..5, so map2Day(map2JavaDay(p))
        // equals p for every p in 0..6.
        return position == 1 ? 6 : position - 2;
    }


    /**
     * Counts, items and rows all come from the outer activity's list field rather than the array
     * given to super, so reassigning that field changes what is shown.
     */
    public class FixedTimingsAdapter extends ArrayAdapter<Utils.SpecialTimings> {
        Context mContext;


        public FixedTimingsAdapter(Context context, int textViewResourceId, ArrayList<Utils.SpecialTimings> objects) {
            super(context, textViewResourceId, objects);
            this.mContext = context;

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Utils.SpecialTimings getItem(int position) {
            return list.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // A recycled row is reused when one is passed in; timings_row is inflated only for new
            // rows.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.timings_row, null);
            }

            Utils.SpecialTimings timing = list.get(position);

            TextView tvLabel = (TextView) view.findViewById(R.id.timings_label);
            TextView tvTimings = (TextView) view.findViewById(R.id.timings_timing);
            CheckBox cbEnabled = (CheckBox) view.findViewById(R.id.cb_enabled);


            tvLabel.setText(timing.getLabel());

            // Example: day 2, hour 9, minute 5 shows as the day1 string followed by ", 09:05".
            String time = String.format("%s, %02d:%02d", javaDay2Str(timing.getDay()), timing.getHour(), timing.getMin());

            tvTimings.setText(time);
            // Only shows the active flag; toggling happens in the activity's tap handler, which
            // stores the change and redraws.
            cbEnabled.setChecked(timing.isActive());

            return view;
        }


    }

    void addContactsAdapter(final AutoCompleteTextView atvRecipient) {
        // A threshold of 1 shows suggestions after the first typed character.
        atvRecipient.setThreshold(1);//Sets the amount of characters before the dropdown will trigger.
        atvRecipient.setSelection(0);

        atvRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(atvRecipient.getWindowToken(), 0);

                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
                    String number = map.get("Phone");

                    atvRecipient.setText(number);
                    atvRecipient.setSelection(0);


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        ArrayList<Map<String, String>> wholeContactList = getAllContacts();

        SimpleAdapter wholeContectListAdapter = new SimpleAdapter(
                mContext,
                wholeContactList,
                R.layout.auto_complete_row,
                new String[]{"Name", "Phone"},
                new int[]{R.id.contactName, R.id.contactNumber});

        atvRecipient.setAdapter(wholeContectListAdapter);
    }

    /**
     * Each contact becomes a Name/Phone map. contains compares maps by content, so an entry whose
     * name and number both repeat an earlier one is skipped, while the same name with a different
     * number is kept.
     */
    public ArrayList<Map<String, String>> getAllContacts() {
        ArrayList<Map<String, String>> trackedContactsList = new ArrayList<Map<String, String>>();
        ArrayList<ContactManager.Contact> allContacts = ContactManager.getAllContacts(mContext);

        for (ContactManager.Contact contact : allContacts) {
            Map<String, String> NamePhoneType = new HashMap<String, String>();
            NamePhoneType.put("Name", contact.getContactName());
            NamePhoneType.put("Phone", contact.getContactNumber());
            if (!trackedContactsList.contains(NamePhoneType)) {
                trackedContactsList.add(NamePhoneType);
            }
        }
        return trackedContactsList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Any of the three home ids closes the screen; other items return false and are left
        // unhandled here.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:

                finish();
                return true;
            default:
                return false;
        }

    }

    /**
     * Runs on a new thread after every add, edit, toggle or delete. Pending ExactTimeReceiver
     * intents are cancelled first, then an explicit broadcast carrying firstStart and showToast
     * set to true is sent to the receiver.
     */
    void reScheduleNextStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExactTimeReceiver.calcelPendingIntents();

                Intent i = new Intent("de.evtelin.intent.exact");
                i.setClass(mContext, ExactTimeReceiver.class);
                i.putExtra("firstStart", true);
                i.putExtra("showToast", true);
                mContext.sendBroadcast(i);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * PIN check/input part
     **/

    @Override
    protected void onPause() {
        super.onPause();
        // onPause clears the flag and onStop, which follows only when the activity is no longer
        // visible, sets it again; so it ends up true only when the screen was actually left.
        PasswordActivity.showOnNext_onStart = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        PasswordActivity.showOnNext_onStart = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return the activity is registered with PasswordActivity again, and the PIN dialog
        // opens if isShowPassword says so.
        PasswordActivity.init(this, new Handler());

        if (PasswordActivity.isShowPassword())
            PasswordActivity.showPWinputDialog();
    }
}
