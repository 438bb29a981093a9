/*
 * Generic value leaf: subclasses supply typed storage through loadValue/saveValue and text
 * conversion through parseValue/formatValue. setValue notifies only on a real change and goes
 * through onChildChanged, so batching applies. load and setValue are skipped while locked. A
 * deprecated leaf is read once, copied into its dependent and removed from storage.
 */
package app.settings;

import android.content.SharedPreferences;

/**
 * Leaf holding one value with a default, a lock, an optional deprecation and one dependent that
 * mirrors it on load.
 */
public abstract class ValuePreference<T> extends PrefNode {
    private final T defaultValue;
    private boolean locked = false;
    private T value;
    /**
     * Only whether an array was given matters in this class, so any call to deprecatedSince, even
     * with no arguments, marks the leaf removable.
     */
    private Object deprecation[] = null;
    /**
     * At most one dependent; setDependent replaces any earlier one.
     */
    private ValuePreference<T> dependent = null;
    
    protected ValuePreference(PreferenceTree parent, String key, T defaultValue) {
        super(parent, key);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public final synchronized void load(SharedPreferences preferences) {
        if (locked)
            return;
        // An absent key leaves the current value as it is rather than resetting it, so defaults
        // persist until something is stored.
        if (preferences.contains(getFullKey())) {
            loadValue(preferences);
            if (this.dependent != null)
                this.dependent.setValue(getValue());
            // A removable value is read once and then deleted from storage, in the same edit that
            // stores the dependent, so the migrated value survives even if nothing saves later.
            if (isRemovable()) {
                SharedPreferences.Editor editor = preferences.edit().remove(getFullKey());
                if (this.dependent != null)
                    this.dependent.save(editor);
                editor.apply();
            }
        }
    }

    /**
     * Default storage is a string parsed by the subclass. If the key holds another type, getString
     * throws ClassCastException, which loadSafely turns into a reset.
     */
    protected synchronized void loadValue(SharedPreferences preferences) {
        parseValue(preferences.getString(getFullKey(), null));
    }

    public final T getValue() {
        return this.value;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final boolean isRemovable() {
        return this.deprecation != null;
    }

    public final ValuePreference<T> lock() {
        // The reset comes first because setValue ignores locked leaves, so a locked leaf always
        // holds its default. unlock does not restore the earlier value.
        reset();
        this.locked = true;
        return this;
    }

    public final ValuePreference<T> deprecatedSince(Object... deprecation) {
        this.deprecation = deprecation;
        return this;
    }

    public final synchronized void setValue(T value) {
        if (this.locked)
            return;
        // Equal values return early, so listeners hear only real changes; null compares equal to
        // null.
        if (this.value == null ? value == null : this.value.equals(value))
            return;
        this.value = value;
        onChildChanged(this);
    }

    protected synchronized void saveValue(SharedPreferences.Editor editor) {
        editor.putString(getFullKey(), formatValue());
    }

    @Override
    public final void reset() {
        setValue(this.defaultValue);
    }

    @Override
    public final synchronized void save(SharedPreferences.Editor editor) {
        // A removable leaf deletes its key on every save. A locked one writes nothing, leaving
        // whatever is stored untouched.
        if (isRemovable())
            editor.remove(getFullKey());
        else if (!this.locked)
            saveValue(editor);
    }

    public final ValuePreference<T> unlock() {
        this.locked = false;
        return this;
    }

    public final ValuePreference<T> setDependent(ValuePreference<T> node) {
        this.dependent = node;
        return this;
    }

    public abstract void parseValue(String text);
    
    public abstract String formatValue();
}
