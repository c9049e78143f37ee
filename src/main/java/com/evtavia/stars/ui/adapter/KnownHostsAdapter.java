/*
 * Suggests full addresses for an auto-complete field by pairing the typed local part with each
 * known domain. The filter works on a private copy of the domain list, and publishes its matches
 * into the adapter's own list, which starts empty. The part after "@" narrows the domains by
 * substring, and an exact domain match clears the suggestions.
 */
package com.evtavia.stars.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KnownHostsAdapter extends ArrayAdapter<String> {

    private ArrayList<String> domains;

    public KnownHostsAdapter(Context context, int resource, List<String> domains) {
        // The adapter list starts empty and is filled only by publishResults, while the copy in
        // domains keeps the full set to filter from.
        super(context, resource, new ArrayList<String>());
        this.domains = new ArrayList<>(domains);
    }

    private Filter domainFilter = new Filter() {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // A null constraint, as when the field is cleared, gives empty results with count 0.
            if (constraint != null) {
                ArrayList<String> matches = new ArrayList<>();
                // split drops trailing empty strings, so "Bob@" gives ["Bob"] and is handled like
                // "Bob".
                String[] segments = constraint.toString().split("@");
                if (segments.length == 1) {
                    for (String mDomain : domains) {
                        matches.add(segments[0].toLowerCase(Locale.getDefault()) + "@" + mDomain);
                    }
                    } else if (segments.length == 2) {
                        for (String mDomain : domains) {
                            if (mDomain.contentEquals(segments[1])) {
                                matches.clear();
                                break;
                            } else if (mDomain.contains(segments[1])) {
                                matches.add(segments[0].toLowerCase(Locale.getDefault()) + "@" + mDomain);
                            }
                        }
                    } else {
                    // Input with more than one "@", such as "a@b@c", gives no matches.
                    return new Filter.FilterResults();
                }
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = matches;
                filterResults.count = matches.size();
                return filterResults;

            } else {
                return new Filter.FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults filterResults) {
            @SuppressWarnings("unchecked")
            ArrayList<String> matches = (ArrayList<String>) filterResults.values;
            // The list is replaced only when there are matches. Empty results leave the previous
            // suggestions in place.
            if (filterResults != null && filterResults.count > 0) {
                clear();
                for (String domain : matches) {
                    add(domain);
                }
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return domainFilter;
    }
}
