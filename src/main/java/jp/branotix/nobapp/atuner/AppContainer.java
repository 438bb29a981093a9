package jp.branotix.nobapp.atuner;

import android.content.Context;

public abstract class AppContainer {

    private static AppSettings settings;
    private static ThemeColors preferences;

    /**
     * Settings are created before the theme colors.
     */
    static void init(final Context context){
        initSettings(context);
        initPreferences(context);
    }

    static void initSettings(final Context context){
        // Settings are created only once. Later calls keep the existing instance.
        if(settings == null){
            settings = new AppSettings(context);
        }
    }

    static void initPreferences(final Context context){
        // Theme colors are rebuilt on every call.
        preferences = new ThemeColors(context);
    }

    static AppSettings getSettings(){
        return settings;
    }
    static ThemeColors getPreferences(){ return preferences; }

}
