/*
 * Static helper for the game client. It builds game and service URLs from Configuration patterns
 * and resolves the channel id. It keeps the logged-in Profile and the last opened URL in static
 * fields backed by PreferenceHelper. It also checks network, foreground and screen state, tracks
 * the launcher badge count, compares the installed version with the stored client config, and
 * picks the game activity class by shop type. Call init before getHeaders, which formats VER_NAME.
 * The URL builders that read profile.uID need the profile loaded and non-null first.
 */
package ru.lorvator.coreapp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.vk.sdk.VKAccessToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ClientConfig;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.ui.GameActivity;
import ru.lorvator.coreapp.ui.GameActivityOpenIAB;
import ru.lorvator.coreapp.ui.GameActivityXsolla;
import ru.lorvator.coreapp.ui.GameActivityYandex;

public class GameUtil {
    public static final int DEF_CHANNEL_ID = 37378;
    public static final String ENCODING_UTF8 = "UTF-8";

    /**
     * When false, incBadges and clearBadges do nothing, but the counter methods still work.
     */
    public static boolean BADGES = true;

    public static String VER_NAME;
    /**
     * Guards the read-modify-write of the BADGES preference, so two increments cannot read the
     * same count.
     */
    public static Object BADGES_LOCK = new Object();
    /**
     * Fallback last URL, used when no profile is loaded or the profile holds none.
     */
    private static String lastUrl;
    private static Profile profile;
    /**
     * Key for getting last activity
     */
    public static String PARAM_LAST_ACTIVITY = "last_activity";
    /**
     * Key for getting last open url
     */
    public static String PARAM_URL = "url";

    public static final String COOKIE_USER_ID = "lc";

    public static void init(Context context) {
        VER_NAME = getVerName(context);
    }

    public static Map<String, String> getHeaders() {
        // A capacity of 1 with load factor 1.0 holds the single header without resizing.
        Map<String, String> headers = new HashMap<>(1, 1.0f);
        headers.put(getClientHeaderName(), getClientHeaderValue());
        return headers;
    }

    public static String getClientHeaderName() {
        return Configuration.getString("cookie.client.name");
    }

    public static String getClientHeaderValue() {
        // VER_NAME is null until init runs.
        return String.format(Configuration.getString("cookie.client.value"), VER_NAME);
    }

    public static String getGoogleSecret() {
        return Configuration.getString("google.secret.key");
    }

    public static int getGameID() {
        return Configuration.getInt("game.id");
    }

    public static String getGameDomain() {
        return Configuration.getString("game.domain");
    }

    /**
     * Tries the stored utm_campaign value first, then the channel_id string resource, then
     * DEF_CHANNEL_ID. A value is used only if it is non-empty and all digits. Example: a stored
     * "abc" and an empty resource give 37378.
     */
    public static int getChannelID() {
        String channelID = PreferenceHelper.getString("utm_campaign");
        if (TextUtils.isEmpty(channelID) || !TextUtils.isDigitsOnly(channelID)) {
            channelID = AppApplication.getAppContext().getString(R.string.channel_id);
            if (TextUtils.isEmpty(channelID) || !TextUtils.isDigitsOnly(channelID)) {
                return DEF_CHANNEL_ID;
            }
        }

        return Integer.valueOf(channelID);
    }

    public static Configuration.ShopType getShopType() {
        // valueOf throws IllegalArgumentException if the shop_type resource is not the name of a
        // ShopType constant.
        return Configuration.ShopType.valueOf(AppApplication.getAppContext().getString(R.string.shop_type));
    }

    public static String getGameUrl() {
        return Configuration.getUrl("url.game", getChannelID());
    }

    public static String getGameStartUrl() {
        return Configuration.getUrl("url.game.start", getChannelID());
    }

    public static String getGameStartVKUrl() {
        int channelID = getChannelID();
        VKAccessToken accessToken = VKAccessToken.currentToken();
        // The arguments fill the url.game.start.vk pattern in order: channel id, VK user id,
        // access token.
        return Configuration.getUrl("url.game.start.vk", channelID, accessToken.userId, accessToken.accessToken);
    }

    public static String getGameStartOKUrl() {
        int channelID = getChannelID();
        OkAccessToken token = PreferenceHelper.getOkAccessToken();
        // Same argument order as the VK variant, using the token stored through PreferenceHelper.
        return Configuration.getUrl("url.game.start.ok", channelID, token.userId, token.accessToken);
    }

    public static String getProfileUrl() {
        return Configuration.getUrl("url.game.profile");
    }

    public static String getBankUrl() {
        return Configuration.getUrl("url.game.bank");
    }

    public static String getBankGoldUrl() {
        return Configuration.getUrl("url.game.bank.gold");
    }

    public static String getBankXsollaUrl() {
        return Configuration.getUrl("url.game.bank.xsolla");
    }

    public static String getExitUrl() {
        return Configuration.getUrl("url.game.exit");
    }

    public static String getMobTopUrl() {
        return Configuration.getUrl("url.mobtop");
    }

    public static String getIgrotopUrl() {
        return Configuration.getUrl("url.igrotop");
    }

    public static String getMoreGamesUrl() {
        int channelID = getChannelID();
        // isLoggedIn loads the profile when needed, so profile is non-null in this branch.
        if (isLoggedIn()) {
            return Configuration.getUrl("url.more.games.logged", GameUtil.getGameID(), profile.uID, channelID);
        } else {
            return Configuration.getUrl("url.more.games", GameUtil.getGameID(), channelID);
        }
    }

    public static String getShopProductsUrl() {
        // Reads profile.uID directly, so the profile has to be loaded already, for example by
        // isLoggedIn or getProfile.
        return Configuration.getUrl("url.shop.products", getGameID(), profile.uID);
    }

    public static String getUpdateTokenUrl() {
        int channelID = getChannelID();
        int version = getVerCode(AppApplication.getAppContext());
        // The arguments fill the pattern in order: game id, user id, channel id, installed version
        // code.
        return Configuration.getUrl("url.google.gcm.update.token", getGameID(), profile.uID, channelID, version);
    }

    public static String getPaymentUrl() {
        return Configuration.getUrl("url.google.payment", getGameID(), profile.uID);
    }


    public static String getVKGameGroupUrl() {
        return Configuration.getUrl("url.vk.game.group");
    }

    public static String getVKGamesGroupUrl() {
        return Configuration.getUrl("url.vk.games.group");
    }

    public static String getVKGameGroupName() {
        return Configuration.getUrl("vk.game.group");
    }

    public static String getVKGamesGroupName() {
        return Configuration.getUrl("vk.games.group");
    }

    public static String getLastUrl() {
        // The profile's URL wins over the static one. After updateLastUrl, both hold the same
        // value.
        if (profile != null && profile.lastUrl != null) {
            return profile.lastUrl;
        }
        return lastUrl;
    }

    public static void updateLastUrl(String newUrl) {
        if (profile != null) {
            // Only the in-memory profile changes here. It is written to preferences only when
            // setProfile is called.
            profile.lastUrl = newUrl;
        }
        lastUrl = newUrl;
    }

    public static boolean isLoggedIn() {
        // While no profile is saved, every call repeats the preference read.
        if (profile == null) {
            profile = PreferenceHelper.getProfile();
        }
        return profile != null;
    }

    public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        // Only connected networks whose type name is WIFI or MOBILE count. Any other connected
        // type alone gives false.
        for (NetworkInfo ni : netInfo) {
            if (ni.isConnected()) {
                if ("WIFI".equalsIgnoreCase(ni.getTypeName())) {
                    haveConnectedWifi = true;
                } else if ("MOBILE".equalsIgnoreCase(ni.getTypeName())) {
                    haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public static String md5(String res) {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(res.getBytes());
            byte[] result = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                // Masking with 0xFF maps a negative byte into 0..255, and the loop pads the hex to
                // two digits. For example, byte 0x0A gives "a" and then "0a", and byte -1 gives
                // "ff".
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ignore) {
        }
        return "";
    }

    public static Bitmap getBitmapFromURL(String src) {
        try {
            // Blocks on network I/O. It returns null on IOException, and decodeStream itself
            // returns null for data it cannot decode.
            HttpURLConnection connection = (HttpURLConnection) URI.create(src).toURL().openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                // Requires an exact process-name match, so other processes of the app whose names
                // add a suffix to the package name are not counted.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDeviceScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public static void incBadges(Context context) {
        if (BADGES) {
            // The count is incremented and saved under the lock, then pushed to the launcher icon
            // outside the lock.
            ShortcutBadger.applyCount(context, incBadgesAndGet(context));
        }
    }

    public static void clearBadges(Context context) {
        if (BADGES) {
            synchronized (BADGES_LOCK) {
                Context applicationContext = context.getApplicationContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                SharedPreferences.Editor editor = preferences.edit();
                // Removing the key makes the next read return the default of 0.
                editor.remove("BADGES");
                editor.apply();
            }
            ShortcutBadger.applyCount(context, 0);
        }
    }

    public static int incBadgesAndGet(Context context) {
        synchronized (BADGES_LOCK) {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            int currentBadges = preferences.getInt("BADGES", 0);
            SharedPreferences.Editor editor = preferences.edit();
            currentBadges++;
            editor.putInt("BADGES", currentBadges);
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the next read under the lock sees the new count.
            editor.apply();
            return currentBadges;
        }
    }

    public static int getBadges(Context context) {
        synchronized (BADGES_LOCK) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            return preferences.getInt("BADGES", 0);
        }
    }

    public static Profile getProfile() {
        if (profile == null) {
            profile = PreferenceHelper.getProfile();
        }
        return profile;
    }

    public static void setProfile(Profile profile) {
        // The in-memory field and the preferences are updated together. clearAll passes null here.
        GameUtil.profile = profile;
        PreferenceHelper.saveProfile(profile);
    }

    public static boolean needUpdate(Context context) {
        ClientConfig clientConfig = PreferenceHelper.getClientConfig();
        if (clientConfig != null) {
            int verCode = getVerCode(context);
            // Example with min_version 5 and current_version 8: version 4 needs an update, version
            // 6 only has one (see hasUpdate), and version 8 neither. getVerCode returns 0 when the
            // package lookup fails, so any positive min_version then forces an update.
            return clientConfig.min_version > verCode;
        }
        return false;
    }

    public static int getVerCode(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo == null ? 0 : pInfo.versionCode;
    }

    public static String getVerName(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo == null ? "undef" : pInfo.versionName;
    }

    public static boolean hasUpdate(Context context) {
        ClientConfig clientConfig = PreferenceHelper.getClientConfig();
        if (clientConfig != null) {
            int verCode = getVerCode(context);
            // True only for an optional update, where the installed version is at or above
            // min_version but below current_version.
            return clientConfig.min_version <= verCode && clientConfig.current_version > verCode;
        }
        return false;
    }

    public static String getUpdateUrl() {
        ClientConfig clientConfig = PreferenceHelper.getClientConfig();
        // An empty string means no update URL is known.
        if (clientConfig != null && clientConfig.current_version_url != null) {
            return clientConfig.current_version_url;
        } else {
            return "";
        }
    }

    public static void loadPushToken(Context context) {
    }

    public static Class<?> getGameActivityType() {
        // The default branch is reached only for a ShopType not listed here.
        switch (getShopType()) {
            case XSOLLA:
                return GameActivityXsolla.class;
            case OPEN_IAB_GOOGLE:
                return GameActivityOpenIAB.class;
            case OPEN_IAB_YANDEX:
                return GameActivityYandex.class;
            default:
                return GameActivity.class;
        }
    }

    public static String getOkAppId() {
        return Configuration.getString("ok.APP_ID");
    }

    public static String getOkAppKey() {
        return Configuration.getString("ok.APP_KEY");
    }

    public static String getOkRedirectUrl() {
        return Configuration.getString("ok.REDIRECT_URL");
    }

    public static void clearAll() {
        // Clears the profile in memory and in preferences, then sets the need-clear flag in
        // PreferenceHelper.
        GameUtil.setProfile(null);
        PreferenceHelper.setNeedClear(true);
    }

    /**
     * Logged-in user state, kept in memory by GameUtil and saved through PreferenceHelper.
     */
    public static class Profile {
        public String uID;
        public long lastUpdateTime;
        public long lastUpdatePushToken;
        public String lastUrl;
        public String cookies;
        public String pushToken;

        public boolean needToUpdate() {
            // 15 minutes is 900,000 ms. A lastUpdateTime of 0 makes this true right away.
            return System.currentTimeMillis() - lastUpdateTime > (15 * 60 * 1000);
        }

        public boolean needToUpdateToken() {
            // 120 hours is 432,000,000 ms, which still fits in int arithmetic. A
            // lastUpdatePushToken of 0 makes this true right away.
            return System.currentTimeMillis() - lastUpdatePushToken > (120 * 60 * 60 * 1000);
        }
    }
}
