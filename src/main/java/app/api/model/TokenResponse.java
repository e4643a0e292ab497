/*
 * Reply to ApiService.getToken; the SerializedName annotations map the JSON keys access_token and
 * token_type onto these camel-case fields.
 */
package app.api.model;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("token_type")
    private String tokenType;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }
}
