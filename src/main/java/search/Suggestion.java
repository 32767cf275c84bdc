/*
 * Immutable data for one suggestion row: toCursor puts its fields into the text1, text2 and
 * intent-data columns.
 */
package search;

/**
 * A search suggestion: the query, the directory it searches in and the page that shows it.
 */
public class Suggestion {
    public final String queryTitle;
    public final String directoryTitle;
    public final String url;

    public Suggestion(String queryTitle, String directoryTitle, String url) {
        this.queryTitle = queryTitle;
        this.directoryTitle = directoryTitle;
        this.url = url;
    }
}
