package remote;

import api.ApiClient;

public class RemoteServiceImpl implements RemoteService {
    public final ApiClient api;

    public RemoteServiceImpl(ApiClient api) {
        this.api = api;
    }
}
