/*
 * Retrofit interface for the web API: getToken posts a form with grant type, user name and
 * password to token, and getItem posts an ItemRequest to item with the headers that RequestHeaders
 * builds. Each returns a Call, which sends nothing until it is executed or enqueued.
 */
package com.dortaro.util;

import java.util.Map;

import app.api.model.ItemRequest;
import app.api.model.ItemResponse;
import app.api.model.TokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The shop's web API, relative to the URL stored in AppSettings.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("token")
    Call<TokenResponse> getToken(@Field("grant_type") String grantType, @Field("username") String userName, @Field("password") String password);

    @POST("item")
    Call<ItemResponse> getItem(@HeaderMap Map<String, String> headers, @Body ItemRequest itemRequest);
}
