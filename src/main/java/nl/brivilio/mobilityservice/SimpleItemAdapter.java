/*
 * Array adapter that shows each ItemContainerObject as one text row. It always inflates
 * R.layout.simple_list_item, whatever resource was passed to the constructor, and caches the label
 * view in a ViewHolder stored as the row's tag.
 */
package nl.brivilio.mobilityservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleItemAdapter extends ArrayAdapter<ItemContainerObject> {

    public SimpleItemAdapter(Context context, int resource, ArrayList<ItemContainerObject> items) {
        super(context, resource, items);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.label);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ItemContainerObject item = getItem(position);
        if (item != null) {
            // Displays the value stored under the item's display key, which must be a String for
            // this cast to succeed.
            viewHolder.label.setText((String)item.getItemToStore().get(item.getKeyToUseForDisplay()));
        }
        return convertView;
    }

    /**
     * Cached label lookup, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView label;
    }

}
