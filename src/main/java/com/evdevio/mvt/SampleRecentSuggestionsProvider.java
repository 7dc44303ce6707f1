/*
 * Supplies search suggestions as one merged cursor in three parts: fixed popular entries shown
 * only for an empty query, the recent queries stored by the base provider, and remote suggestions
 * fetched over HTTP for a non-empty query. Both helper methods build their rows on the column
 * names of the base provider's cursor, so every part of the merge shares one schema. A predefined
 * entry puts the same label in its text and query columns, and SearchAsync later compares a
 * submitted query against those same string resources to choose a fixed feed URL instead of a
 * free-text search.
 */
package com.evdevio.mvt;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class SampleRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = SampleRecentSuggestionsProvider.class.getName();
    /**
     * Queries-only mode stores just the query text per entry, with no second display line.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SampleRecentSuggestionsProvider() {
        super();
        // The authority and mode are set here in the constructor, before the base query can run.
        setupSuggestions(AUTHORITY, MODE);
    }
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String sel, String[] selArgs, String sortOrder) {

        Cursor recentSuggestions = super.query(uri, projection, sel, selArgs, sortOrder);
        // The typed text is read from selArgs[0], so selArgs must hold at least one element.
        Cursor customSuggestions = queryCache(recentSuggestions, selArgs[0]);
        Cursor emptySuggestions = emptySuggestions(recentSuggestions, selArgs[0]);
        // Rows appear in this order: predefined entries (empty query only), stored recent queries,
        // then remote suggestions.
        return new MergeCursor(new Cursor[] { emptySuggestions, recentSuggestions, customSuggestions });
    }

    /**
     * Returns an empty cursor with the template's columns for a non-empty query; for a null or
     * empty query it returns one row per predefined label.
     */
    private Cursor emptySuggestions(Cursor templateCursor, String query) {

        MatrixCursor cursor = new MatrixCursor(templateCursor.getColumnNames());
        if(query!=null && query.length()!=0)
            return cursor;
        int formatCol = templateCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        int iconCol = templateCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int textCol = templateCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int queryCol = templateCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        // Unlike the other indexes this one is used below without a check, so the template cursor
        // must contain this column.
        int internalID = templateCursor.getColumnIndex(StringGetter.get(getContext(), R.string.suggestions_id));
        int colCount = templateCursor.getColumnCount();

        String country = Locale.getDefault().getCountry();
        String[] current;
        // The country code is lowercased and compared with a resource string; on a match six
        // labels are listed with the country-specific one first, otherwise the other five.
        if (country != null && country.toLowerCase(Locale.ENGLISH).equals(StringGetter.get(getContext(),R.string.locale_string_turkey)))
            current = new String[]{StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_turkey)
                ,StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_musics)
                ,StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_this_week)
                ,StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_latest)
                ,StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_pop)
                ,StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_hiphop)};
        else
            current = new String[]{StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_musics)
                ,StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_this_week)
                ,StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_latest)
                ,StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_pop)
                ,StringGetter.get(this.getContext(),R.string.str_search_predefined_popular_hiphop)};

        for(int i=0; i<current.length; i++)
        {Object[] row = new Object[colCount];
            if (formatCol >= 0)
            {
                row[formatCol] = 0;
            }
            if (iconCol >= 0)
            {
                row[iconCol] = R.mipmap.ic_launcher;
            }
            if (textCol >= 0)
            {
                // The label fills both the text and the query column, so choosing the row submits
                // the exact label string that SearchAsync matches.
                row[textCol] = current[i];
            }
            if (queryCol >= 0)
            {
                row[queryCol] = current[i];
            }
            // Ids are the list positions, 0 to 4 or 0 to 5, far below the remote ids that count
            // down from Integer.MAX_VALUE.
            row[internalID] = i;

            cursor.addRow(row);
        }
        return cursor;
    }
    /**
     * Fetches suggestions for a non-empty query from the URL in the suggestions_url resource and
     * turns each returned string into a row; a null or empty query gives an empty cursor.
     */
    private Cursor queryCache(Cursor recentSuggestions, String query) {
        final MatrixCursor cursor = new MatrixCursor(recentSuggestions.getColumnNames());
        int formatCol = recentSuggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        int iconCol = recentSuggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int textCol = recentSuggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int queryCol = recentSuggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        int colCount = recentSuggestions.getColumnCount();
        int internalID = recentSuggestions.getColumnIndex(StringGetter.get(getContext(), R.string.suggestions_id));
        // Remote suggestions get ids counting down from the top so they never clash with local ones
        int tempAutoID = Integer.MAX_VALUE;
        ArrayList<String> list = new ArrayList<>();
        try {
            if (query != null && !query.isEmpty()) {
                // The query is URI-encoded before it is put into the format string.
                String queryString = String.format(StringGetter.get(this.getContext(),R.string.suggestions_url), Uri.encode(query));
                String res = UtilHTTPCustom.GetResponse(queryString);
                if (res != null && !res.isEmpty()) {
                    JSONArray jo = new JSONArray(res);
                    // The response must be a JSON array whose element 1 is the list of suggestion
                    // strings; e.g. ["ab", ["ab song", "ab live"]] yields two rows with ids
                    // MAX_VALUE and MAX_VALUE - 1, and an array with fewer than two elements
                    // yields none.
                    if (jo.length() > 1) {
                        jo = jo.getJSONArray(1);
                        for (int i = 0; i < jo.length(); i++)
                            list.add(jo.getString(i).toLowerCase(Locale.getDefault()));

                        for (String item : list) {
                            Object[] row = new Object[colCount];
                            if (formatCol >= 0)
                            {
                                row[formatCol] = 0;
                            }
                            if (iconCol >= 0)
                            {
                                row[iconCol] = android.R.drawable.ic_search_category_default;
                            }
                            if (textCol >= 0)
                            {
                                row[textCol] = item;
                            }
                            if (queryCol >= 0)
                            {
                                row[queryCol] = item;
                            }
                            row[internalID] = tempAutoID;
                            tempAutoID--;
                            cursor.addRow(row);
                        }

                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception from the network call or JSON parsing is only logged; rows are added
            // only after the whole list is read, so a failure while reading it leaves an empty
            // cursor that the merge still accepts.
            e.printStackTrace();
        }
        return cursor;

    }


}
