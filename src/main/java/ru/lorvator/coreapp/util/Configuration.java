/*
 * Holds app settings loaded from XML properties resources, with the set chosen by a build-type
 * string resource. The static block reads that string once, on first use of the class, and calls
 * init. init loads the base file and then, for any type except production, a second file whose
 * keys override the base ones. The getters read the shared props, and getUrl also fills format
 * placeholders.
 */
package ru.lorvator.coreapp.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;

public class Configuration {
    private static final String TAG = "Configuration";
    public static Properties props;
    public static Type type;

    static {
        String strType = AppApplication.getAppContext().getResources().getString(R.string.configuration_type);
        // Type.valueOf throws if the resource text is not exactly HOME, DEVELOPMENT or PRODUCTION,
        // and that fails class initialization.
        init(Type.valueOf(strType));
    }

    public static void init(Type type) {
        Configuration.type = type;
        props = new Properties();
        try {
            InputStream rawResource = AppApplication.getAppContext().getResources().openRawResource(ru.lorvator.configuration.R.raw.base);
            // Each file is loaded into the same Properties, so the overlay loaded below replaces
            // base values key by key.
            props.loadFromXML(rawResource);
            Log.d(TAG, "Base configuration loaded");
            if (type != Type.PRODUCTION) {
                int res = 0;
                switch (type) {
                    case DEVELOPMENT:
                        res = ru.lorvator.configuration.R.raw.dev;
                        break;
                    case HOME:
                        res = ru.lorvator.configuration.R.raw.home;
                        break;
                }
                rawResource = AppApplication.getAppContext().getResources().openRawResource(res);
                props.loadFromXML(rawResource);
                Log.d(TAG, "Configuration: [" + type + "] loaded");
            }
        } catch (IOException e) {
            // loadFromXML closes each stream itself. On IOException the error is only logged, and
            // props keeps whatever was loaded before the failure.
            Log.e(TAG, "Error", e);
        }
    }

    public static String getUrl(String key, Object... args) {
        String url = props.getProperty(key);
        // Without arguments the stored text is returned unformatted, so a % in it is not treated
        // as a placeholder.
        if (args != null && args.length > 0) {
            url = String.format(url, args);
        }
        return url;
    }

    public static int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    public static int getInt(String key, int defVal) {
        try {
            // A missing key also lands here, because Integer.parseInt throws NumberFormatException
            // for null.
            return getInt(key);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static String getString(String key) {
        return props.getProperty(key);
    }

    public static boolean isHome() {
        return isType(Type.HOME);
    }

    public static boolean isDev() {
        return isType(Type.DEVELOPMENT);
    }

    public static boolean isProd() {
        return isType(Type.PRODUCTION);
    }

    public static boolean isType(Type type) {
        return Configuration.type == type;
    }

    public enum Type {
        HOME, DEVELOPMENT, PRODUCTION
    }

    public enum ShopType {
        XSOLLA,
        OPEN_IAB_GOOGLE,
        OPEN_IAB_YANDEX
    }
}
