/*
 * Contract for fetching search suggestions for a query and label strings for a label and key.
 */
package suggest;

import androidx.annotation.NonNull;

import java.util.List;

import ru.norlavia.android.app.model.exception.ModelException;

import search.Suggestion;

public interface SuggestRepository {
	@NonNull
	List<Suggestion> suggest(@NonNull String query) throws ModelException;

	String[] getLabels(@NonNull String label, @NonNull String key) throws ModelException;
}
