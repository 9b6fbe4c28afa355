/*
 * Keeps the app's recent search queries for search suggestions, registered under AUTHORITY in
 * query-only mode.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider {
	static String AUTHORITY =
			"com.dormevio.android.zhiyue.libproject.SuggestionProvider";
	/**
	 * DATABASE_MODE_QUERIES records each query as a single line, without the second line that
	 * DATABASE_MODE_2LINES adds.
	 */
	static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionSampleProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
