/*
 * Filterable list adapter that keeps the full source list in items and shows only visibleItems,
 * which getCount, getItem and getView read. Items reach the screen only after the Filter runs:
 * performFiltering selects matches from items, and publishResults copies them into a new
 * visibleItems list and notifies the list. Each row is a single title TextView with the app's
 * regular font and the adapter's tag value.
 */
package nl.brivilio.mobilityservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilterableItemAdapter extends ArrayAdapter<ItemContainerObject> implements Filterable {

    /**
     * Full source list set by setItems and read only by the filter; it must be set before any
     * filter runs.
     */
    private ArrayList<ItemContainerObject> items;
    private int itemLayoutId;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Rows currently shown. It starts empty, so nothing is shown until a filter publishes results,
     * and it becomes null when a filter runs with a null constraint.
     */
    private CopyOnWriteArrayList<ItemContainerObject> visibleItems;
    /**
     * Tag attached to every row view this adapter inflates.
     */
    private int tagValue;

    public FilterableItemAdapter(Context context, int resource, int tagValue) {
        super(context, resource);
        itemLayoutId = resource;
        this.context = context;
        visibleItems = new CopyOnWriteArrayList<>();
        this.tagValue = tagValue;
    }

    /**
     * Inflates and sets the font only when there is no recycled view, and sets the title text on
     * every call, so recycled rows keep their font and tag.
     */
    private View inflateItemView(int position, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            convertView = inflater.inflate(layoutId, parent, false);
            convertView.setTag(tagValue);
            TextView itemTitleLabel = (TextView) convertView.findViewById(R.id.itemTitleLabel);
            ApiClient.applyRegularFont(this.context, itemTitleLabel);
        }

        TextView itemTitleLabel = (TextView) convertView.findViewById(R.id.itemTitleLabel);
        ItemContainerObject itemObject = getItem(position);
        if (itemObject instanceof CharSequence) {
            itemTitleLabel.setText((CharSequence) itemObject);
        }
        else {
            // Uses the item's toString, which is also the text the filter matches against.
            itemTitleLabel.setText(itemObject.toString());
        }

        return convertView;
    }

    @Override
    public ItemContainerObject getItem(int pos) {
        // A position past the end of visibleItems returns null instead of throwing.
        if ((visibleItems != null) && ((visibleItems.size() > pos))) {
            return visibleItems.get(pos);
        } else {
            return null;
        }
    }

    /**
     * Only stores the reference; visible rows change at the next filter run.
     */
    protected void setItems(ArrayList<ItemContainerObject> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        if (visibleItems == null) {
            return 0;
        }
        else {
            return visibleItems.size();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence argument) {
                FilterResults filterResults = new FilterResults();
                if (argument != null) {
                    CopyOnWriteArrayList<ItemContainerObject> filteredItems = new CopyOnWriteArrayList<>();
                    String formattedFilter = argument.toString();
                    // An empty filter splits into one empty part, and an empty part is contained
                    // in any string, so "" keeps every item; double spaces add empty parts that
                    // also match everything.
                    String [] filterParts = formattedFilter.split(" ");
                    for (int i = 0; items.size() > i; i++) {
                        ItemContainerObject item = items.get(i);

                        String itemToFilterWithToUse = item.toString();
                        String [] itemToFilterWithToUseParts = itemToFilterWithToUse.split(" ");
                        boolean doesContainAll = true;
                        for (int k = 0; k < filterParts.length; k++) {
                            String filterPart = filterParts[k];
                            boolean doesContain = false;
                            for (int z = 0; z < itemToFilterWithToUseParts.length; z++) {
                                String itemToFilterWithToUsePart = itemToFilterWithToUseParts[z];
                                if (itemToFilterWithToUsePart.toLowerCase().contains(filterPart.toLowerCase())) {
                                    doesContain = true;
                                    break;
                                }
                            }
                            if (!doesContain) {
                                doesContainAll = false;
                                break;
                            }
                        }
                        if (doesContainAll) {
                            filteredItems.add(item);
                        }
                    }

                    filterResults.values = filteredItems;
                    filterResults.count = filteredItems.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                CopyOnWriteArrayList<ItemContainerObject> filteredItems = (CopyOnWriteArrayList<ItemContainerObject>) filterResults.values;
                if (filteredItems == null) {
                    visibleItems = null;
                }
                else {
                    CopyOnWriteArrayList<ItemContainerObject> items = new CopyOnWriteArrayList<>();
                    for (ItemContainerObject item : filteredItems) {
                        items.add(new ItemContainerObject((Hashtable) item.getItemToStore().clone(), item.getKeyToUseForDisplay(), item.getKeyToUseForId()));
                    }
                    visibleItems = items;
                }
                // Both branches notify a change, and an empty result also invalidates the list.
                if ((filterResults != null) && (filterResults.count > 0))
                {
                    notifyDataSetChanged();
                }
                else
                {
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateItemView (position, convertView, parent, itemLayoutId);
    }

}
