package remote;

/**
 * Server calls outside the stores; this version makes none.
 */
public interface RemoteService {
}
