/*
 * Backs an auto-complete list of geocode strings. Its own Filter does a case-insensitive substring
 * match against the original list and stores the matches in a separate results list. getCount and
 * getItem read only that results list, so the original list is never modified. A static helper,
 * removeAcentos, replaces character classes from lazily compiled patterns with plain letters and
 * upper-cases the text.
 */
package com.telrenor.gisagri.adapters.listview;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeocodeListAdapter extends ArrayAdapter<String> implements Filterable {
    private List<String> geocodeList;
    private List<String> geocodeResults;
    private Filter geocodeFilter;

    public GeocodeListAdapter(Context ctx, int layout, List<String> items) {
        super(ctx, layout, items);
        this.geocodeList = items;
        // Results start as the full list, the same object, until the first filtering.
        this.geocodeResults = geocodeList;
        this.geocodeFilter = new GeocodeFilter();
    }

    @Override
    public int getCount() {
        return (geocodeResults == null)?0:geocodeResults.size();
    }

    @Override
    public String getItem(int position){
        // Returns null for an empty list or an out-of-range position instead of throwing.
        return ((geocodeResults != null) && (geocodeResults.size()>0) && (position < geocodeResults.size()))?geocodeResults.get(position):null;
    }

    @Override
    public Filter getFilter() {
        return geocodeFilter;
    }

    private class GeocodeFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<String> temp = new ArrayList<>();
            // A null constraint yields no matches. An empty or blank one matches every non-null
            // entry, because indexOf("") is 0. For example, the term "amp" matches "Campinas".
            if(constraint != null) {
                String term = constraint.toString().trim().toLowerCase();
                for(String  place : geocodeList){
                    if (place != null) {
                        String placeStr = place.toLowerCase();

                        if(placeStr.indexOf(term)>-1) {
                            temp.add(place);
                        }
                    }
                }
            }
            filterResults.values = temp;
            filterResults.count = temp.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults filterResults) {
            // Replaces the shown results and redraws. Filter calls this on the UI thread after
            // performFiltering finishes.
            geocodeResults = (ArrayList)filterResults.values;
            notifyDataSetChanged();
        }
    }

    /**
     * REPLACES[i] is the plain letter that replaces matches of PATTERNS[i], so the two arrays must
     * stay aligned by index and length.
     */
    public static String[] REPLACES = {"a","e","i","o","u","c"};
    public static Pattern[] PATTERNS = null;

    /**
     * Builds one case-insensitive character-class pattern per entry of REPLACES.
     */
    public static void compilePatterns() {
        PATTERNS = new Pattern[REPLACES.length];
        PATTERNS[0] = Pattern.compile("[\ufffd\ufffd\ufffd\ufffd\ufffd]", Pattern.CASE_INSENSITIVE);
        PATTERNS[1] = Pattern.compile("[\ufffd\ufffd\ufffd\ufffd]", Pattern.CASE_INSENSITIVE);
        PATTERNS[2] = Pattern.compile("[\ufffd\ufffd\ufffd\ufffd]", Pattern.CASE_INSENSITIVE);
        PATTERNS[3] = Pattern.compile("[\ufffd\ufffd\ufffd\ufffd\ufffd]", Pattern.CASE_INSENSITIVE);
        PATTERNS[4] = Pattern.compile("[\ufffd\ufffd\ufffd\ufffd]", Pattern.CASE_INSENSITIVE);
        PATTERNS[5] = Pattern.compile("[\ufffd]", Pattern.CASE_INSENSITIVE);
    }

    public static String removeAcentos(String text) {
        // Patterns are compiled on the first call only. text must not be null. The patterns are
        // applied in order, and each match becomes its lower-case letter before the whole result
        // is upper-cased, so a match of PATTERNS[0] ends as "A".
        if(PATTERNS == null) compilePatterns();
        String result = text;
        for(int i = 0; i < PATTERNS.length; i++) {
            Matcher matcher = PATTERNS[i].matcher(result);
            result = matcher.replaceAll(REPLACES[i]);
        }
        return result.toUpperCase();
    }

}
