package com.dordelin.wifiloginnew.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language chosen in Settings under the key of its list preference, and gives contexts
 * that use it.
 */
public class LocaleHelper {
    private static final String LANGUAGE_KEY = "currentlanguage";

    /**
     * Stored at once with commit, because the caller ends the process right after.
     */
    public static void setLanguage(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_KEY, language).commit();
    }

    /**
     * The context as it is when no language is stored.
     */
    public static Context wrapContext(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_KEY, "");
        if (language.length() == 0) {
            return context;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
