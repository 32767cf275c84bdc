package remote;

/**
 * Server calls outside the stores; none is made yet.
 */
public interface RemoteService {
}
