package results;

/**
 * What a loader delivers: its data or the error that stopped it (one of them is set).
 */
public class LoaderResult<T> {
    public final T data;
    public final Exception error;

    public LoaderResult(T data, Exception error) {
        this.data = data;
        this.error = error;
    }

    public static <T> LoaderResult<T> of(T data) {
        return new LoaderResult<>(data, null);
    }

    public static <T> LoaderResult<T> failure(Exception error) {
        return new LoaderResult<>(null, error);
    }

    /**
     * The data, or the load's error thrown again.
     */
    public T get() throws Exception {
        if (error != null) {
            throw error;
        }
        return data;
    }
}
