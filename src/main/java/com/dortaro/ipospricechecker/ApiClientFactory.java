/*
 * Builds a Retrofit client whose base URL is the stored app URL, with Gson for bodies and an
 * OkHttp client that has a logging interceptor. Every call builds fresh instances and replaces the
 * static apiClient before returning it.
 */
package com.dortaro.ipospricechecker;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class ApiClientFactory {
    private static Retrofit apiClient;

    static Retrofit buildApiClient(Context context) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request line and the response status, so no password or token.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder();
        // The URL is read when the client is built, so a later change reaches only clients built
        // afterwards.
        builder.baseUrl(AppSettings.getAppUrl(context));
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client);
        apiClient = builder.build();
        return apiClient;
    }
}
