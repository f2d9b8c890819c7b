/*
 * Stores recent queries for search suggestions; the authority string must match the provider's
 * manifest entry and the one used when saving queries.
 */
package app.feed.ui;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search suggestions, authority "<package>.suggestion.provider", queries only (mode 1).
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        setupSuggestions("com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
