/*
 * Keeps the app settings and theme colors in static fields that the settings dialogs read through
 * the getters. Both getters return null until init has run.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;

public abstract class AppContainer {

    private static AppSettings settings;
    private static ThemeColors themeColors;

    static void init(final Context context){
        initSettings(context);
        initThemeColors(context);
    }

    /**
     * Creates the settings object only on the first call; later calls keep the existing object.
     */
    static void initSettings(final Context context){
        if(settings == null){
            settings = new AppSettings(context);
        }
    }

    /**
     * Unlike the settings, theme colors are rebuilt on every call.
     */
    static void initThemeColors(final Context context){
        themeColors = new ThemeColors(context);
    }

    static AppSettings getSettings(){
        return settings;
    }
    static ThemeColors getThemeColors(){ return themeColors; }

}
