/*
 * SuggestRepository backed by the API client that turns the JSON arrays returned for suggestion
 * and label requests into Suggestion objects and label strings. Blank input returns an empty
 * result without a request, and malformed JSON is rethrown as FatalException.
 */
package suggest;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

import search.Suggestion;

public class ApiSuggestRepository implements SuggestRepository {
	public final ApiClient api;

	public ApiSuggestRepository(ApiClient api) {
		this.api = api;
	}

	@NonNull
	@Override
	public List<Suggestion> suggest(@NonNull String query) throws ModelException {
		if (StringUtils.isEmpty(query)) {
			return Collections.emptyList();
		}

		try {
			JSONArray response = api.getSuggestions(query);
			List<Suggestion> items = new ArrayList<>(response.length());
			for (int i = 0; i < response.length(); i++) {
				JSONObject item = response.getJSONObject(i);
				items.add(new Suggestion(SysUtils.optString(item, "queryTitle"), SysUtils.optString(item, "directoryTitle"),
						"https://board.portal.example" + item.getString("uri")));
			}

			return Collections.unmodifiableList(items);
		} catch (JSONException exception) {
			throw new FatalException("Unable to parse json", exception);
		}
	}

	@Override
	public String[] getLabels(@NonNull String label, @NonNull String key) throws ModelException {
		if (StringUtils.isEmpty(label) || StringUtils.isEmpty(key)) {
			return new String[0];
		}

		try {
			JSONArray response = api.getLabels(label, key);
			String[] items = new String[response.length()];
			for (int i = 0; i < response.length(); i++) {
				JSONObject item = response.getJSONObject(i);
				// Every element must have a label string, or the whole call fails.
				items[i] = item.getString("label");
			}

			return items;
		} catch (JSONException exception) {
			throw new FatalException("Unable to parse json", exception);
		}
	}
}
