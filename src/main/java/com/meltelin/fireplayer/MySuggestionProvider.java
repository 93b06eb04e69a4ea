/*
 * Sets up a recent-query suggestions provider under AUTHORITY. A SearchRecentSuggestions that
 * saves queries for it has to be given this same AUTHORITY and MODE.
 */
package com.meltelin.fireplayer;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent queries of the local video search, offered as suggestions by the SearchView.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.meltelin.fireplayer.MySuggestionProvider";
    /** DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES, the mode SearchRecentSuggestions is given. */
    public static final int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
