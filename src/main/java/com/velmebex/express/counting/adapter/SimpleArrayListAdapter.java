/*
 * Shows a list of strings as simple one-line rows and narrows them with a case-insensitive
 * substring filter. It keeps two references: mStrings is the list being displayed and
 * mBackupStrings is the full list that every filter pass searches. The superclass is built without
 * the items, so getCount, getItem, getItemId and getView are overridden to read mStrings. The
 * filter publishes its result by replacing mStrings and notifying observers.
 */
package com.velmebex.express.counting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SimpleArrayListAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private List<String> mStrings;
    private List<String> mBackupStrings;
    private StringFilter mStringFilter = new StringFilter();


    public SimpleArrayListAdapter(Context context, List<String> objects) {
        super(context, android.R.layout.simple_list_item_1);
        mContext = context;
        // Both fields start as the same list object; filtering assigns new lists to mStrings only,
        // so the backup keeps every entry.
        mStrings = objects;
        mBackupStrings = objects;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the string's hashCode, so equal strings in different rows share an id.
        return mStrings.get(position).hashCode();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused.
        View mView = View.inflate(mContext, android.R.layout.simple_list_item_1, null);
        TextView textView = mView.findViewById(android.R.id.text1);
        textView.setText(mStrings.get(position));
        // Suppress accessibility events sent by the row view
        mView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
            }
        });
        return mView;
    }

    @Override
    public String getItem(int position) {
        return mStrings.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mStrings == null ? 0 : mStrings.size();
    }

    @Override
    public Filter getFilter() {
        return mStringFilter;
    }

    public class StringFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // A null or empty query restores the full backup list.
            if (TextUtils.isEmpty(charSequence)) {
                results.values = mBackupStrings;
                results.count = mBackupStrings.size();
            } else {
                ArrayList<String> strings = new ArrayList<>();
                for (String a : mBackupStrings) {
                    // Both sides are lowercased, so the query "Ab" keeps "cab" and "ABC" but not
                    // "ba".
                    if (a.toLowerCase().contains(charSequence.toString().toLowerCase()))
                        strings.add(a);
                }
                results.values = strings;
                results.count = strings.size();

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces the displayed list with the filtered one before the refresh, so the rows
            // drawn next come from the new list.
            mStrings = (List<String>) filterResults.values;
            notifyDataSetChanged();
        }
    }


}
