/*
 * Base node of a preference tree. Each node has a key, a weak link to its parent tree, change
 * listeners and a batch counter. A change enters through onChildChanged: while batching, the node
 * only marks a pending change; otherwise notifyChanged tells its listeners and then bubbles up
 * through the parents. getFullKey builds dotted storage keys from the chain of parent keys.
 * loadSafely turns any load failure into a reset.
 */
package app.settings;

import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class PrefNode {
    /**
     * Weak, so getParent returns null once the parent tree has been collected, and notifications
     * then stop at this node.
     */
    private final WeakReference parentRef;
    private final String key;
    private final List listeners = new ArrayList();
    /**
     * Nesting depth: beginBatch and endBatch must pair up, and only the outermost endBatch can
     * send the held-back notification.
     */
    private int batchDepth = 0;
    private boolean pendingChange = false;

    protected PrefNode(PreferenceTree parent, String key) {
        this.parentRef = (parent == null ? null : new WeakReference(parent));
        this.key = key;
    }

    public final ChangeListener addListener(ChangeListener listener) {
        this.listeners.add(listener);
        return listener;
    }

    public final void removeListener(ChangeListener listener) {
        this.listeners.remove(listener);
    }

    public final void beginBatch() {
        ++this.batchDepth;
    }

    public final boolean isBatching() {
        return this.batchDepth > 0;
    }

    public final void endBatch(boolean sendNotification) {
        // The pending flag is cleared even when sendNotification is false, so that change is
        // dropped rather than sent later. The held-back notification names this node as its cause.
        if (--this.batchDepth == 0 && this.pendingChange) {
            if (sendNotification)
                notifyChanged(this);
            this.pendingChange = false;
        }
    }

    private void notifyChanged(PrefNode cause) {
        for (Object obj : this.listeners) {
            ChangeListener listener = (ChangeListener) obj;
            listener.onChanged(cause);
        }
        // The parent hears the original cause and, when that differs, this node too. Example: a
        // leaf under tree T under root R changes; R's listeners get the leaf first and then T.
        PreferenceTree parent = getParent();
        if (parent != null) {
            parent.onChildChanged(cause);
            if (cause != this)
                parent.onChildChanged(this);
        }
    }

    public final String getFullKey() {
        PreferenceTree parent = getParent();
        String parentKey = (parent == null ? null : parent.getFullKey());
        // A root built with a null key returns null here, so its children's keys have no prefix.
        // Example: subtree "audio" under such a root gives "audio", and leaf "gain" under that
        // gives "audio.gain".
        if (parent != null && parentKey != null)
            return String.format(Locale.getDefault(),
                                 "%s.%s", parentKey, getKeyName());
        return getKeyName();
    }

    /**
     * Any exception from load, such as a stored value of the wrong type or malformed text, resets
     * this node to its defaults instead of propagating.
     */
    public final void loadSafely(SharedPreferences preferences) {
        try {
            load(preferences);
        } catch (Exception e) {
            reset();
        }
    }

    public abstract void load(SharedPreferences preferences);

    public abstract void reset();

    public abstract void save(SharedPreferences.Editor editor);

    protected void onChildChanged(PrefNode cause) {
        // A leaf's setValue also enters here with itself as cause, so batching on the leaf holds
        // back its own changes.
        if (isBatching())
            this.pendingChange = true;
        else
            notifyChanged(cause);
    }
    
    public PreferenceTree getParent() {
        return (this.parentRef == null ? null : (PreferenceTree) this.parentRef.get());
    }

    public String getKeyName() {
        return this.key;
    }
}
