/*
 * Builds the tuner's settings screen. onCreate loads the stored settings and the chosen theme
 * through AppContainer before the window is created, then places one SettingsFragment in the
 * layout's list container. The fragment inflates its preferences from XML and gives each entry a
 * change listener that writes the new value into the matching AppContainer setting. An entry is
 * disabled when that setting reports itself locked. The theme list is filled at runtime from
 * AppSettings.AppearanceSettings.themes, and up navigation is handled both by the activity's menu
 * callback and by the fragment's options menu.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import jp.branotix.nobapp.atuner.AppSettings.AppearanceSettings.ThemeOption;
import jp.branotix.nobapp.atuner.pro.R;
import jp.branotix.nobapp.lib.preference.FloatListPreference;
import jp.branotix.nobapp.lib.preference.IntListPreference;

/**
 * ユーザー設定画面。
 * A {@link AppCompatPrefActivity} that presents a set of application settings.
 */
public class SettingsActivity extends AppCompatPrefActivity {

    /**
     * 画面サイズが大きいか否か
     *
     * @return true: タブレット向け
     */
    private static boolean isLargeScreen(Context context) {
        // Masking screenLayout leaves only the size class. Only XLARGE, or any larger class,
        // counts as large, so a LARGE tablet returns false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * When the layout holds a Toolbar, it becomes the support action bar, with the title and an up
     * arrow. Otherwise the plain activity title is set and any existing action bar gets the up
     * arrow. setSupportActionBar must come before getSupportActionBar, so that the bar being
     * configured is the toolbar's.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.title_activity_settings);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        } else {
            setTitle(R.string.title_activity_settings);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // getClasses lists only public member classes. The fragment name is accepted only if it
        // equals the binary name of SettingsFragment or a public nested subclass, e.g.
        // "jp.branotix.nobapp.atuner.SettingsActivity$SettingsFragment".
        for (Class cls : SettingsActivity.class.getClasses()) {
            if (SettingsFragment.class.isAssignableFrom(cls)) {
                if (cls.getName().equals(fragmentName)) {
                    return true;
                }
            }
        }
        // Any other name is refused, null included, since equals(null) is false.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings must be loaded before the theme index is read on the next line. initThemeColors
        // runs after setTheme, so it receives the activity with the chosen style already applied.
        AppContainer.initSettings(this);
        // setTheme has to precede super.onCreate and setContentView, otherwise the views are
        // inflated with the manifest theme instead of the user's choice.
        setTheme(AppContainer.getSettings().getAppearance().getThemeIndex().getValue().styleResId);
        AppContainer.initThemeColors(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();

        // replace removes whatever fragment the container already holds, such as one restored
        // after recreation, so exactly one SettingsFragment is shown.
        SettingsFragment fragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.settingActivityListContainer, fragment)
                .commit();
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on xlarge screens, judged by isLargeScreen.
        return isLargeScreen(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // android.R.id.home is the up arrow enabled in setupToolbar. NavUtils goes to the parent
        // activity declared for this activity.
        if (item.getItemId() == android.R.id.home) {
            androidx.core.app.NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * This fragment shows the tuner preferences.
     */
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * addPreferencesFromResource must run first, because every findPreference call below looks
         * up keys defined in that XML. setHasOptionsMenu(true) is what routes the up arrow to this
         * fragment's onOptionsItemSelected.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_tuner_parameters);
            setHasOptionsMenu(true);

            {
                // The theme entries come from code, not XML. Titles and values share index i, so
                // entry i stores the theme's key as text, for example key 2 becomes "2".
                // SparseArray.valueAt walks the keys in ascending order.
                IntListPreference preference =
                        (IntListPreference) findPreference(getString(R.string.pref_key_theme_index));
                final SparseArray<ThemeOption> themes = AppSettings.AppearanceSettings.themes;
                final String[] titleList = new String[themes.size()];
                final String[] indexList = new String[themes.size()];
                for (int i = 0; i < themes.size(); ++i) {
                    ThemeOption themeOption = themes.valueAt(i);
                    titleList[i] = getString(themeOption.titleResId);
                    indexList[i] = String.valueOf(themeOption.getKey());
                }
                preference.setEntries(titleList);
                preference.setEntryValues(indexList);
                // Sets the default to the theme with key 0.
                preference.setDefaultValue(String.valueOf(0));
                // The summary starts as the title of the currently selected theme.
                preference.setSummary(AppContainer.getSettings().getAppearance().getThemeIndex().getValue().titleResId);
                preference
                        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // The cast expects an Integer. themes.get looks the theme up by
                                // key, not by position, which matches the keys written into the
                                // entry values above. Returning true lets the preference keep the
                                // new value.
                                final int themeIndex = (Integer) newValue;
                                AppContainer.getSettings().getAppearance().getThemeIndex().selectByIndex(themeIndex);
                                preference.setSummary(themes.get(themeIndex).titleResId);
                                return true;
                            }
                        });
                // Every block below follows the same pattern: a locked setting stays visible but
                // cannot be changed.
                preference.setEnabled(!AppContainer.getSettings().getAppearance().getThemeIndex().isLocked());
            }

            {
                Preference preference = findPreference(getString(R.string.pref_key_keep_screen_on));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Switch-type preferences deliver a Boolean, hence the cast.
                        AppContainer.getSettings().getBehavior().getKeepScreenOn().setValue((Boolean) newValue);
                        // Of the settings in this fragment, only keep-screen-on and
                        // lock-orientation call saveNow.
                        AppContainer.getSettings().saveNow();
                        return true;
                    }
                });
                preference.setEnabled(!AppContainer.getSettings().getBehavior().getKeepScreenOn().isLocked());
            }

            {
                Preference preference = findPreference(getString(R.string.pref_key_lock_orientation));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        AppContainer.getSettings().getBehavior().getLockOrientation().setValue((Boolean) newValue);
                        AppContainer.getSettings().saveNow();
                        return true;
                    }
                });
                preference.setEnabled(!AppContainer.getSettings().getBehavior().getLockOrientation().isLocked());
            }

            {
                // Only the visibility setting is updated here; nothing is saved immediately.
                TwoStatePreference preference = (TwoStatePreference) findPreference(getString(R.string.pref_key_rotor_visibility));
                preference
                        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                AppContainer.getSettings().getRotor().getVisibility().setValue((Boolean) newValue);
                                return true;
                            }
                        });
                preference.setEnabled(!AppContainer.getSettings().getRotor().getVisibility().isLocked());
            }

            {
                FloatListPreference preference =
                        (FloatListPreference) findPreference(getString(R.string.pref_key_rotor_speed));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The rotor-speed preference writes into the rotor's sensitivity setting.
                        // The Float cast relies on FloatListPreference passing a Float.
                        AppContainer.getSettings().getRotor().getSensitivity().setValue((Float) newValue);
                        return true;
                    }
                });
                preference.setEnabled(!AppContainer.getSettings().getRotor().getSensitivity().isLocked());
            }

            {
                FloatListPreference preference =
                        (FloatListPreference) findPreference(getString(R.string.pref_key_rotor_thickness));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The rotor-thickness value goes into the rotor's thickness setting.
                        AppContainer.getSettings().getRotor().getThickness().setValue((Float) newValue);
                        return true;
                    }
                });
                preference.setEnabled(!AppContainer.getSettings().getRotor().getThickness().isLocked());
            }

            {
                FloatListPreference preference =
                        (FloatListPreference) findPreference(getString(R.string.pref_key_intune_range));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The in-tune range is stored as a Float in the behavior settings.
                        AppContainer.getSettings().getBehavior().getInTuneRange().setValue((Float) newValue);
                        return true;
                    }
                });
                preference.setEnabled(!AppContainer.getSettings().getBehavior().getInTuneRange().isLocked());
            }

            {
                TwoStatePreference preference = (TwoStatePreference) findPreference(getString(R.string.pref_key_color_intune));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Turns colouring of the in-tune state on or off.
                        AppContainer.getSettings().getBehavior().getInTuneColoring().setValue((Boolean) newValue);
                        return true;
                    }
                });
                preference.setEnabled(!AppContainer.getSettings().getBehavior().getInTuneColoring().isLocked());
            }

            {
                TwoStatePreference preference = (TwoStatePreference) findPreference(getString(R.string.pref_key_snap_intune));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Turns snapping of the in-tune state on or off.
                        AppContainer.getSettings().getBehavior().getInTuneSnapping().setValue((Boolean) newValue);
                        return true;
                    }
                });
                preference.setEnabled(!AppContainer.getSettings().getBehavior().getInTuneSnapping().isLocked());
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Handles the same up action as the activity, using the hosting activity as the
            // starting point.
            if (id == android.R.id.home) {
                androidx.core.app.NavUtils.navigateUpFromSameTask(getActivity());
                return true;
            }
            // Any other item falls through to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }
}
