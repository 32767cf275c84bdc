package remote;

import api.ApiClient;

public class RemoteServiceImpl implements RemoteService {
    public RemoteServiceImpl(ApiClient api) {
    }
}
