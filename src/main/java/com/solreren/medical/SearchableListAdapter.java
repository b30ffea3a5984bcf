/*
 * Backs a list whose rows can be narrowed by a typed query through the adapter's Filter. On the
 * first filtering pass the current items are copied into allItems without nulls; each query then
 * keeps the items whose whole text, or any space-separated word of it, starts with the query,
 * comparing lowercase text both as is and with accents removed. publishResults swaps the result
 * into items, and getItem and getCount read items, so the shown rows follow the last filter.
 */
package com.solreren.medical;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public class SearchableListAdapter extends ArrayAdapter {
    private final ItemFilter filter = new ItemFilter();

    private ArrayList<String> items; // Will change as we filter results
    private ArrayList<String> allItems; // Always contains all the items

    public SearchableListAdapter(Context ctx, int textViewResourceId, ArrayList<String> items) {
        super(ctx, textViewResourceId, items);

        // allItems stays null here and is filled lazily by the filter.
        this.items = items;
    }

    // This method replaces accented characters by un-accented
    private String stripAccents(String input) {
        // Each replace maps one listed accented Latin or Greek letter to its base letter; letters
        // not in the chain pass through unchanged, e.g. "josé" becomes "jose".
        String output = input;

        return output
                .replace("Ć", "C").replace("ć", "c").replace("Ç", "C").replace("ç", "c")
                .replace("À", "A").replace("à", "a").replace("Ä", "A").replace("Á", "A")
                .replace("ä", "a").replace("á", "a").replace("È", "E").replace("Ë", "E")
                .replace("è", "e").replace("ë", "e").replace("É", "E").replace("é", "e")
                .replace("Ï", "I").replace("ï", "i").replace("í", "i").replace("Í", "I")
                .replace("Ó", "O").replace("ó", "o").replace("Ù", "U").replace("ù", "u")
                .replace("Ü", "U").replace("ü", "u").replace("Ú", "U").replace("ú", "u")
                .replace("Ý", "Y").replace("ý", "y").replace("Ń", "N").replace("ń", "n")
                .replace("Ñ", "N").replace("ñ", "n").replace("Ś", "S").replace("ś", "s")
                .replace("Ŕ", "R").replace("ŕ", "r").replace("\u013d", "L").replace("\u013e", "l")
                .replace("Ğ", "G").replace("İ", "I").replace("ğ", "g").replace("ş", "s")
                .replace("ı", "i").replace("Ş", "S").replace("Ά","Α").replace("ά","α")
                .replace("Έ","Ε").replace("έ","ε").replace("Ή","Η").replace("ή","η")
                .replace("Ί","Ι").replace("ί","ι").replace("Ό","Ο").replace("ό","ο")
                .replace("Ύ","Υ").replace("ύ","υ").replace("Ώ","Ω").replace("ώ","ω");


    }

    @Override
    public String getItem(int position) {
        // ArrayAdapter's default row views read text through getItem, so rows show the filtered
        // list rather than the list given to super.
        return items.get(position);
    }

    @Override
    public int getCount() {
        if (items != null) return items.size();
        else return 0;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public class ItemFilter extends Filter {
        /**
         * performFiltering runs on a worker thread while publishResults runs on the main thread;
         * the lock guards creating and reading the snapshot.
         */
        private final Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence searchText) {
            FilterResults results = new FilterResults();

            if (allItems == null) {
                synchronized (lock) {
                    allItems = new ArrayList<>(items); // Save the original values
                    // Dropping nulls keeps item.toLowerCase() below from failing.
                    allItems.removeAll(java.util.Collections.singleton(null)); // a missing phone is no item
                }
            }

            if (searchText == null || searchText.length() == 0) {
                synchronized (lock) {
                    results.values = allItems;
                    results.count = allItems.size();
                }
            }
            else {
                searchText = searchText.toString().toLowerCase();

                ArrayList<String> newItems = new ArrayList<>();

                for (String item : allItems) {
                    String lowerItem = item.toLowerCase();

                    // Example: item "José Pérez" and query "pere" fail the whole-item test, then
                    // the word "Pérez" lowercases and strips to "perez", which starts with "pere",
                    // so the item is kept.
                    if (lowerItem.startsWith(searchText.toString())
                            || stripAccents(lowerItem).startsWith(stripAccents(searchText.toString()))) {
                        newItems.add(item); // Match found
                    }
                    else {
                        // Do the same but for the words in the item:
                        String[] words = item.split(" ");

                        // The break keeps an item from being added twice when several words match.
                        for (String word : words) {
                            // Stop at the first match
                            if (word.toLowerCase().startsWith(searchText.toString())
                                    || stripAccents(word.toLowerCase()).startsWith(stripAccents(searchText.toString()))) {
                                newItems.add(item); // Match found
                                break;
                            }
                        }
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if(results != null && results.values != null) {
                // Replaced even by an empty list, so getCount then returns 0.
                items = (ArrayList<String>) results.values;
            }

            // A count of 0 invalidates the data set instead of just notifying a change.
            if(results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
