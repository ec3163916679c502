/*
 * Shows each beacon list item as a row: its name, in blue if highlighted and black otherwise, its
 * RSSI, and an icon. Tapping the icon returns the item's IP to whatever started the activity and
 * closes the activity. Row views are reused through a ViewHolder stored in the view's tag.
 */
package com.pelvaro.client.pasdk.beacon;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

public class BeaconListAdapter extends ArrayAdapter<BeaconListItem> {

    private final Activity activity;
    private final int layoutResource;

    public BeaconListAdapter(Activity activity, int resource, List<BeaconListItem> items) {
        super(activity, resource, items);
        this.layoutResource = resource;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BeaconListItem item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Inflated with no parent, so the row's root layout parameters from the resource are
            // not applied.
            convertView = inflater.inflate(layoutResource, null);

            viewHolder = new ViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.nameText);
            viewHolder.rssiView = convertView.findViewById(R.id.rssiText);
            viewHolder.iconView = convertView.findViewById(R.id.selectIcon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reads the shared static set on every bind, so a highlight change shows on the next
        // redraw. The set must already have been assigned.
        Set<String> highlights = BeaconList.getHighlightedNames();
        if (highlights.contains(item.getName())) {
            viewHolder.nameView.setTextColor(Color.BLUE);
        } else {
            // Recycled rows keep their old colour, so both branches must set one.
            viewHolder.nameView.setTextColor(Color.BLACK);
        }
        viewHolder.nameView.setText(item.getName());
        viewHolder.rssiView.setText("RSSI " + item.getRssi());

        // Set again on each bind, so a reused row returns the IP of the item it now shows.
        viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ip = item.getIpAddress();
                Intent intent = new Intent();
                intent.putExtra("SCAN_RESULT", "0," + ip);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView nameView;
        TextView rssiView;
        ImageView iconView;
    }
}
