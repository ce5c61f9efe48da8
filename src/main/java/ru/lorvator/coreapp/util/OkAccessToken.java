package ru.lorvator.coreapp.util;

public class OkAccessToken {
    public String accessToken;
    public String sessionSecretKey;
    public String userId;
    public String photoUrl;
    public int expiresIn;
    public String name;
    public long created;

    /**
     * expiresIn is in seconds and created in epoch ms. Zero or a negative expiresIn means the
     * token never expires.
     */
    public boolean isExpired() {
        return expiresIn > 0 && created + expiresIn * 1000L < System.currentTimeMillis();
    }
}
