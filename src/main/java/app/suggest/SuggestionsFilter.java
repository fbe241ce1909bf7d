/*
 * Runs search suggestion queries for a SearchSuggestionsAdapter client and hands the resulting
 * cursor back to it. As an Android Filter, performFiltering runs on a worker thread and
 * publishResults runs on the UI thread.
 */
package app.suggest;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import search.SearchSuggestionsAdapter;

public final class SuggestionsFilter extends Filter {
  public FilterAdapterSource client;

  @Override
  public final CharSequence convertResultToString(Object result) {
    Cursor cursor = (Cursor)result;
    return ((SearchSuggestionsAdapter)this.client).convertToString(cursor);
  }

  @Override
  public final Filter.FilterResults performFiltering(CharSequence constraint) {
    SearchSuggestionsAdapter adapter = (SearchSuggestionsAdapter)this.client;
    String query;
    if (constraint == null) {
      query = "";
    } else {
      query = constraint.toString();
    }

    View searchView = adapter.searchView;
    Cursor cursor;
    // Suggestions are queried only while the search view and its window are both visible;
    // otherwise the result is empty.
    if (searchView.getVisibility() == 0 && searchView.getWindowVisibility() == 0) {
      try {
        cursor = adapter.querySuggestions(adapter.searchable, query);
        if (cursor != null) {
          // Touch the cursor so the query runs now.
          cursor.getCount();
        }
      } catch (RuntimeException e) {
        // A failing query is logged and treated as no results rather than propagated.
        Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
        cursor = null;
      }
    } else {
      cursor = null;
    }

    Filter.FilterResults results = new Filter.FilterResults();
    if (cursor != null) {
      results.count = cursor.getCount();
      results.values = cursor;
    } else {
      results.count = 0;
      results.values = null;
    }
    return results;
  }

  @Override
  public final void publishResults(CharSequence constraint, Filter.FilterResults results) {
    FilterAdapterSource source = this.client;
    Cursor current = ((CursorSourceWrapper)source).cursor;
    Object values = results.values;
    // Null results keep the current cursor, and the same cursor is not set twice.
    if (values != null && values != current) {
      ((SearchSuggestionsAdapter)source).changeCursor((Cursor)values);
    }
  }

  public interface FilterAdapterSource {
  }
}
