/*
 * Root of a preference tree, bound to the app's default SharedPreferences. Construction runs
 * init() through the superclass, reads the package version code and the previously saved one, and
 * then loads every child. Each save also writes the current version code, so the next launch can
 * compare savedVersionCode with appVersionCode.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public abstract class VersionedPreferences extends PreferenceTree {
    public final int appVersionCode;
    private final SharedPreferences preferences;
    public final int savedVersionCode;

    public VersionedPreferences(Context context) {
        // A null parent and a null key make this the root, so children's full keys carry no
        // prefix. init() runs inside this call, before the fields below are assigned, so it sees 0
        // for both version codes.
        super(null, null);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null package info gives version code 0, while an unknown package name fails
            // construction with a RuntimeException.
            if (packageInfo != null)
                this.appVersionCode = packageInfo.versionCode;
            else
                this.appVersionCode = 0;
        } catch (PackageManager.NameNotFoundException nnfe) {
            throw new RuntimeException("Invalid version code");
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read before loading, and 0 when no version has ever been saved.
        this.savedVersionCode = readSavedVersion(this.preferences);
        load(this.preferences);
    }

    @Override
    public synchronized void save(SharedPreferences.Editor editor) {
        // The version is written first, in the same edit as all the children.
        editor.putInt(APP_VERSION, this.appVersionCode);
        super.save(editor);
    }

    protected final int readSavedVersion(SharedPreferences preferences) {
        return preferences.getInt(APP_VERSION, 0);
    }

    public final synchronized void saveNow() {
        SharedPreferences.Editor editor = this.preferences.edit();
        save(editor);
        // apply queues the write in the background instead of waiting for it to finish.
        editor.apply();
    }
}
