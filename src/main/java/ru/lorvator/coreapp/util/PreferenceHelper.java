/*
 * Keeps app settings, a player profile, the client config and an OK access token in one private
 * SharedPreferences file, using Gson to turn objects into JSON strings. Every write goes through
 * savePrefer, which queues the change with apply. Every read opens the file again through
 * getPrefs, using the application context. The two login checks use the VK SDK's current token and
 * the stored OK token.
 */
package ru.lorvator.coreapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vk.sdk.VKAccessToken;

import ru.lorvator.coreapp.api.model.ClientConfig;
import ru.lorvator.coreapp.core.AppApplication;

public class PreferenceHelper {

    //LOCAL PREFERENCE KEYS
    private static final String MY_PREFERENCES = "MY_PREFERENCES";
    public static final String CACHE_ON = "CACHE_ON";
    public static final String CACHE_CLEAR = "CACHE_CLEAR";
    public static final String SHOW_NOTIFICATIONS = "SHOW_NOTIFIC";
    public static final String PROFILE = "PROFILE";
    public static final String GAME_MENU = "GAME_MENU";
    public static final String CLIENT_CONFIG = "CLIENT_CONFIG";
    public static final String OK_ACCESS_TOKEN = "OK_ACCESS_TOKEN";
    private static final String CURRENT_AUTH = "CURRENT_AUTH";

  /**
   * The stored key text differs from the constant's name. Because it is read through getBoolean,
   * it reads as true until setNeedClear(false) has been saved.
   */
  private static final String NEED_CLEAR_COOKIE = "CLEAR_COCKIE";

    //PREFERENCE METHODS

    public static void savePrefer(String key, Object value) {
        SharedPreferences preferences = getPrefs(MY_PREFERENCES);
        SharedPreferences.Editor editor = preferences.edit();

        if (value instanceof String)
            editor.putString(key, (String) value);
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        if (value instanceof Long)
            editor.putLong(key, (Long) value);
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);

        editor.apply();
    }

    /**
     * A key that was never saved reads as true, so any flag read here is on until false has been
     * stored.
     */
    public static boolean getBoolean(String key) {
        return getPrefs(MY_PREFERENCES).getBoolean(key, true);
    }

    /**
     * A missing key reads as 0.
     */
    public static int getInt(String key) {
        return getPrefs(MY_PREFERENCES).getInt(key, 0);
    }

    /**
     * A missing key reads as null.
     */
    public static String getString(String key) {
        return getPrefs(MY_PREFERENCES).getString(key, null);
    }


    /**
     * The JSON is also returned so the caller can use it without reading it back. A null profile
     * is written as the JSON text null, which getProfile turns back into null.
     */
    public static String saveProfile(final GameUtil.Profile profile) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        String json = gson.toJson(profile);
        savePrefer(PROFILE, json);
        return json;
    }

    public static GameUtil.Profile getProfile() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        // Before any profile is saved the default "" is parsed, and Gson returns null for empty
        // input, so callers must allow a null profile.
        return gson.fromJson(getPrefs(MY_PREFERENCES).getString(PROFILE, ""), GameUtil.Profile.class);
    }
    public static String saveClientConfig(final ClientConfig clientConfig) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        String json = gson.toJson(clientConfig);
        savePrefer(CLIENT_CONFIG, json);
        return json;
    }

    public static ClientConfig getClientConfig() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        // Returns null when no config has been saved, for the same reason as getProfile.
        return gson.fromJson(getPrefs(MY_PREFERENCES).getString(CLIENT_CONFIG, ""), ClientConfig.class);
    }

    public static boolean isVkLogin() {
        VKAccessToken accessToken = VKAccessToken.currentToken();
        // True only when the SDK holds a token that is not expired.
        return accessToken != null && !accessToken.isExpired();
    }

    public static boolean isOkLogin() {
        // The token is parsed again from JSON on each call and is null if never saved, which makes
        // this false.
        OkAccessToken accessToken = getOkAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    public static boolean getNeedClear() {
        return getBoolean(NEED_CLEAR_COOKIE);
    }

    public static void setNeedClear(boolean needClear) {
        savePrefer(NEED_CLEAR_COOKIE, needClear);
    }

   public static void saveOkAccessToken(OkAccessToken okAccessToken) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        String json = gson.toJson(okAccessToken);
        savePrefer(OK_ACCESS_TOKEN, json);
    }

    public static OkAccessToken getOkAccessToken() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        // Returns null until saveOkAccessToken has stored a token.
        return gson.fromJson(getPrefs(MY_PREFERENCES).getString(OK_ACCESS_TOKEN, ""), OkAccessToken.class);
    }

    public static SharedPreferences getPrefs(String name) {
        // Needs AppApplication.getAppContext() to be available; MODE_PRIVATE limits the file to
        // this app.
        return AppApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

}
