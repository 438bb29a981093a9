/*
 * Interior node of the preference tree, holding children keyed by their full dotted keys. The
 * constructor calls init(), where subclasses add leaves and subtrees through the add methods.
 * reset, load and save fan out to every child under this tree's lock, with load going through
 * loadSafely so that a failing child falls back to defaults. findNode searches depth-first for a
 * full key.
 */
package app.settings;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class PreferenceTree extends PrefNode {
    /**
     * Storage key under which VersionedPreferences writes the app version code.
     */
    public static final String APP_VERSION = "APP_VERSION";

    /**
     * Matches text such as "[foo:3]bar", capturing "foo", "3" and "bar". The middle group accepts
     * digits only.
     */
    static final Pattern KEY_PATTERN = Pattern.compile("^\\[([^:]+):(\\d+)\\](.*)$");
    /**
     * Keyed by each child's full key, so getChild and findNode expect dotted keys such as
     * "audio.gain", not bare names. As a HashMap it visits children in no defined order.
     */
    private final Map children = new HashMap();

    protected PreferenceTree(PreferenceTree parent, String keyName) {
        super(parent, keyName);
        // init() runs from the superclass constructor, after this class's field initializers but
        // before any subclass field initializer or constructor body. Subclass fields therefore
        // still hold default values inside init.
        init();
    }

    protected abstract void init();

    
    protected final ValuePreference<Boolean> addBoolean(String key, boolean defValue) {
        return addPreference(new BooleanPreference(this, key, defValue));
    }

    protected final PreferenceTree addSubtree(PreferenceTree node) {
        // The key comes from the node's own full key, so the subtree should have been built with
        // this tree as its parent.
        register(node.getFullKey(), node);
        return node;
    }

    protected final ValuePreference<Double> addDouble(String key, double defValue) {
        return addPreference(new DoublePreference(this, key, defValue));
    }

    protected final ValuePreference<Float> addFloat(String key, float defValue) {
        return addPreference(new FloatPreference(this, key, defValue));
    }

    protected final ValuePreference<Integer> addInt(String key, int defValue) {
        return addPreference(new IntPreference(this, key, defValue));
    }

    protected final ValuePreference addPreference(ValuePreference node) {
        return (ValuePreference) register(node.getFullKey(), node);
    }

    protected final ValuePreference<String> addString(String key, String defValue) {
        return addPreference(new StringPreference(this, key, defValue));
    }

    @Override
    public synchronized void reset() {
        // Children are visited in hash order, so the order of resets, loads and saves, and of the
        // notifications they cause, is not defined.
        for (Object obj : this.children.values()) {
            PrefNode node = (PrefNode) obj;
            node.reset();
        }
    }

    @Override
    public synchronized void load(SharedPreferences preferences) {
        for (Object obj : this.children.values()) {
            PrefNode node = (PrefNode) obj;
            node.loadSafely(preferences);
        }
    }

    @Override
    public synchronized void save(SharedPreferences.Editor editor) {
        for (Object obj : this.children.values()) {
            PrefNode node = (PrefNode) obj;
            node.save(editor);
        }
    }

    public final PrefNode findNode(String key) {
        // Direct children are checked first, then each subtree recursively in map order. Returns
        // null when no node holds the key.
        PrefNode result = getChild(key);
        if (result != null)
            return result;
        for (Object obj : this.children.values()) {
            PrefNode node = (PrefNode) obj;
            if (node instanceof PreferenceTree) {
                PreferenceTree tree = (PreferenceTree) node;
                result = tree.findNode(key);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    public final PrefNode getChild(String key) {
        return (this.children.containsKey(key) ? (PrefNode) this.children.get(key) : null);
    }

    private PrefNode register(String key, PrefNode child) {
        // Registering two children with the same full key fails at once instead of silently
        // replacing the first.
        if (this.children.containsKey(key))
            throw new RuntimeException("Tree: Key `" + key + "' is already registered");
        this.children.put(key, child);
        return child;
    }
}
