/*
 * Counts app launches in total and for the current version, with the time each count began, kept
 * in a private preferences file named after this class. The constructor reads the stored version
 * and counters, picks one of three cases (first launch, same version, changed version) to derive
 * the new values, and writes them back when persist is set. Whether the default shared preferences
 * hold anything decides both how a missing stored version is read and whether isNewInstall can
 * report true.
 */
package app.rating;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

public final class LaunchCounter {
    /**
     * Held weakly; getPreferences dereferences it on every read and write, so save and saveVersion
     * need the context to still be reachable.
     */
    private final WeakReference contextRef;
    private final boolean hadPreviousData;
    public final int currentVersion;
    public final int previousVersion;
    public final int appCount;
    public final int versionCount;
    public final long appSince;
    public final long versionSince;

    public LaunchCounter(Context context, int version, boolean persist) {
        this(context, version, persist, null);
    }

    private LaunchCounter(Context context, int version, boolean persist, Integer storedVersion) {
        boolean hasDefaults = true;
        this.contextRef = new WeakReference(context);
        this.currentVersion = version;
        if (PreferenceManager.getDefaultSharedPreferences(context).getAll().size() <= 0) {
            hasDefaults = false;
        }
        this.hadPreviousData = hasDefaults;
        SharedPreferences preferences = getPreferences();
        // The public constructor always passes null here, so the version comes from the
        // preferences, 0 when none was stored.
        int savedVersion = storedVersion != null ? storedVersion.intValue() : preferences.getInt("version", 0);
        // Existing default preferences without a stored version count as an older install
        this.previousVersion = (savedVersion == 0 && this.hadPreviousData) ? 1 : savedVersion;
        // First launch: both counters start at 1 and both start times are now.
        if (this.previousVersion == 0) {
            this.appSince = System.currentTimeMillis();
            this.appCount = 1;
            this.versionSince = this.appSince;
            this.versionCount = 1;
        } else if (version == this.previousVersion) {
            // Same version: both counters continue, e.g. stored app_count 4 and ver_count 2 become
            // 5 and 3.
            this.appSince = preferences.getLong("app_since", 0L);
            this.appCount = preferences.getInt("app_count", 0) + 1;
            this.versionSince = preferences.getLong("ver_since", 0L);
            this.versionCount = preferences.getInt("ver_count", 0) + 1;
        } else {
            // Any other version, including a lower one: the overall count continues while the
            // version count restarts at 1 from now.
            this.appSince = preferences.getLong("app_since", 0L);
            this.appCount = preferences.getInt("app_count", 0) + 1;
            this.versionSince = System.currentTimeMillis();
            this.versionCount = 1;
        }
        if (persist) {
            save();
        }
    }

    private SharedPreferences getPreferences() {
        return ((Context) this.contextRef.get()).getSharedPreferences(LaunchCounter.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * True only on the first counted launch and only when the default preferences were empty, so
     * an install that already had preference data is not reported as new.
     */
    public boolean isNewInstall() {
        boolean result = false;
        if (this.appCount == 1) {
            result = !this.hadPreviousData;
        }
        return result;
    }

    public void save() {
        saveVersion(this.currentVersion);
    }

    /**
     * Writes the given version with the in-memory counts and times; apply commits asynchronously.
     */
    public void saveVersion(int version) {
        getPreferences().edit().putInt("version", version).putLong("app_since", this.appSince).putInt("app_count", this.appCount).putLong("ver_since", this.versionSince).putInt("ver_count", this.versionCount).apply();
    }
}
