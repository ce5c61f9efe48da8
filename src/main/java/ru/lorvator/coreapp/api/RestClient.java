package ru.lorvator.coreapp.api;

import retrofit.RestAdapter;

import ru.lorvator.coreapp.util.Configuration;

/**
 * Builds the Retrofit ApiService against the game server named by the "url.api" setting.
 */
public class RestClient {

    private ApiService apiService;

    public RestClient() {
        // The endpoint is read once, when the client is built; a changed "url.api" setting needs a
        // new RestClient.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Configuration.getString("url.api"))
                .build();
        // Retrofit makes the ApiService implementation from the interface's annotations, so the
        // interface alone defines the calls.
        apiService = restAdapter.create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
