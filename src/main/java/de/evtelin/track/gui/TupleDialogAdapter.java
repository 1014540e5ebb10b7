/*
 * Fills each dialog row from a Utils.Tuple, putting the tuple's image resource into the icon view
 * and its text into the text view of the layout given to the constructor.
 */
package de.evtelin.track.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evtelin.trackbysms.R;
import de.evtelin.utils.Utils;

/**
 * Dialog rows that show each tuple's image and text.
 */
public class TupleDialogAdapter extends ArrayAdapter<Utils.Tuple> {

	int resource;

	public TupleDialogAdapter(Context context, int resource, Utils.Tuple[] tuples) {
		super(context, resource, tuples);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only a new row is inflated, and it is not attached so
		// the list can add it itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		Utils.Tuple tuple = getItem(position);
		((ImageView) row.findViewById(R.id.icon)).setImageResource(tuple.getImage());
		((TextView) row.findViewById(R.id.text)).setText(tuple.getText());
		return row;
	}
}
