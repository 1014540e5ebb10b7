/*
 * Backs a contact autocomplete field: it keeps a full copy of the contacts and a separate list of
 * the ones currently shown, and its filter rebuilds the shown list from the full copy. Matching is
 * a case-insensitive substring test on name or number. The framework calls performFiltering off
 * the main thread and then publishResults, which swaps in the new list and refreshes the view.
 * getCount, getItem and getView all read only the shown list, so filtering changes what they
 * return without touching the full copy.
 */
package de.evtelin.track.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evtelin.trackbysms.R;
import de.evtelin.utils.ContactManager.Contact;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter<Contact> {

    /**
     * Snapshot copied at construction. Every filter pass searches this list, so later changes to
     * the caller's list are not seen by filtering.
     */
    List<Contact> contactsAll = new ArrayList<>();
    List<Contact> contactsFiltered;
    Context mContext;

    public AutoCompleteAdapter(Context context, int resource, List<Contact> Contacts) {
        super(context, resource, Contacts);
        contactsAll.addAll(Contacts);
        // Starts as the caller's own list object, not a copy, so until the first filter result
        // arrives the adapter shows exactly what the caller passed.
        contactsFiltered = Contacts;
        mContext = context;
    }

    public int getCount() {
        // Counts the filtered list rather than the ArrayAdapter's internal list, which is why
        // getItem and getView must read the same field.
        return contactsFiltered == null ? 0 : contactsFiltered.size();
    }

    public Contact getItem(int position) {
        return contactsFiltered.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated for every position. The photo view is only set when the contact
        // has a bitmap; otherwise the layout's default image stays.
        View row = inflater.inflate(R.layout.auto_complete_row, null);

        Contact currentContact = contactsFiltered.get(position);
        if (currentContact.getPic() != null) {
            ImageView ivPhoto = (ImageView) row.findViewById(R.id.imagePhoto);
            ivPhoto.setImageBitmap(currentContact.getPic());
        }

        TextView tvName = (TextView) row.findViewById(R.id.contactName);
        tvName.setText(currentContact.getContactName());
        TextView tvNumber = (TextView) row.findViewById(R.id.contactNumber);
        tvNumber.setText(currentContact.getContactNumber());

        return row;
    }

    @Override
    public Filter getFilter() {

        Filter myFilter = new Filter() {
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                // A null values object, as produced for a null constraint, leaves this field null.
                // getCount then reports 0, and no refresh is requested here.
                contactsFiltered = (List<Contact>) results.values;
                if (contactsFiltered != null) {
                    notifyDataSetChanged();
                }

            }

            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = null;
                // Without a constraint (i.e. search term) the results stay empty
                if (constraint == null) {
                    results = new FilterResults();

                } else {
                    // Both sides are lowercased so the match ignores case, e.g. the term "017"
                    // matches the number "0171234" and the term "an" matches the name "Anna".
                    String filterTerm = constraint.toString().toLowerCase();
                    results = new FilterResults();

                    // if the search filter is null (empty) then use the super
                    // list as can not filter on nothing
                    if (filterTerm == null || filterTerm.length() == 0) {
                        // An empty term returns the whole list, so clearing the field shows every
                        // contact.
                        results.values = contactsAll;

                    } else {
                        ArrayList<Contact> filteredContacts = new ArrayList<>();
                        for (Contact sp : contactsAll) {
                            // Compare name and number with the lower case filter
                            // term to see if they contain it. If so add to the list
                            if (sp.getContactName().toLowerCase().contains(filterTerm)||sp.getContactNumber().toLowerCase().contains(filterTerm)) {
                                filteredContacts.add(sp);
                            }
                        }

                        results.values = filteredContacts;
                        for (Contact c : filteredContacts) {
                            System.out.println(c);
                        }
                    }
                }
                return results;
            }

        };

        return myFilter;
    }
}
