/*
 * Reads the stored token on every getHeaders() call, so a token saved after this object was built
 * is still picked up.
 */
package com.dortaro.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the Authorization header from the token that ApiLoginActivity stored in "TokenUser".
 */
public class RequestHeaders {
    private final Context context;

    public RequestHeaders(Context context) {
        this.context = context;
    }

    public Map<String, String> getHeaders() {
        SharedPreferences tokenPref = context.getSharedPreferences("TokenUser", Context.MODE_PRIVATE);
        Map<String, String> headers = new HashMap<>();
        // The value is TokenType, a space, then Token, for example bearer followed by the token; a
        // missing key reads as an empty string.
        headers.put("Authorization", tokenPref.getString("TokenType", "") + " " + tokenPref.getString("Token", ""));
        return headers;
    }
}
