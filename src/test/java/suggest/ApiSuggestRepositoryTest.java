/*
 * Checks the suggest repository against StubServer: one query returns both suggestions with their
 * query, directory and page URL, and a label lookup returns the brand's labels. Empty inputs must
 * return empty results without adding any request to the server's log.
 */
package suggest;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.norlavia.android.app.AppTestBase;
import search.Suggestion;
import server.StubServer;

public class ApiSuggestRepositoryTest extends AppTestBase {
    /** Search suggestions: they carry the query, its directory and the page on the site; labels come in the server's order. */
    @Test
    public void suggestionsAndLabelsComeFromTheApi() throws Exception {
        SuggestRepository repository = app().getComponent().getSuggestRepository();
        List<Suggestion> suggestions = repository.suggest("велосипед");
        assertEquals(2, suggestions.size());
        Suggestion first = suggestions.get(0);
        assertEquals("велосипед Спорт и отдых https://board.portal.example/sport/bicycles/",
                first.queryTitle + " " + first.directoryTitle + " " + first.url);
        assertEquals("[Camry, Corolla, RAV4]", Arrays.toString(repository.getLabels("brand", "Toyota")));
    }

    /** An empty query or label gives an empty answer without a call. */
    @Test
    public void emptyQueriesMakeNoCall() throws Exception {
        SuggestRepository repository = app().getComponent().getSuggestRepository();
        // The request log is shared by every test in the run, so the count is taken before the
        // calls and compared after them rather than expected to be zero.
        int requests = StubServer.requests.size();
        assertEquals(0, repository.suggest("").size());
        assertEquals(0, repository.getLabels("brand", "").length);
        assertEquals(requests, StubServer.requests.size());
    }
}
