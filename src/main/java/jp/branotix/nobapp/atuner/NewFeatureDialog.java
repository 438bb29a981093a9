/*
 * Shows "what's new" notes one dialog at a time, for features whose version is newer than the
 * previous version held by the host's launch counter. FeatureDialogBuilder filters the candidates,
 * stores the remaining ones as JSON strings in the fragment arguments and shows the fragment.
 * onCreateDialog decodes them, displays the first one and keeps a follow-up in pendingAction. When
 * the dialog is dismissed, onDismiss runs that follow-up: it writes the optional checkbox into a
 * boolean setting, saves the feature version with the launch counter and, if features remain,
 * posts a new builder to the main looper. The hosting activity must implement Host.
 */
package jp.branotix.nobapp.atuner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.branotix.nobapp.atuner.pro.R;

import app.rating.LaunchCounter;
import app.settings.PrefNode;
import app.settings.ValuePreference;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class NewFeatureDialog extends DialogFragment {
    private Runnable pendingAction = null;

    /**
     * Contract the hosting activity implements so the dialog and builder can reach the launch
     * counter and the fragment manager they show on.
     */
    interface Host {
        LaunchCounter getLaunchCounter();

        FragmentManager getDialogFragmentManager();
    }

    /**
     * Returns null when the fragment has no activity or its activity does not implement Host;
     * callers then skip their work.
     */
    private Host findHost() {
        FragmentActivity activity = getActivity();
        if (activity instanceof Host)
            return (Host)activity;
        else
            return null;
    }

    /**
     * Accepts a settings node only if it is a ValuePreference currently holding a Boolean; a
     * missing node or any other node throws, so a feature key must name an existing boolean
     * setting.
     */
    private static ValuePreference getBooleanSetting(String key) {
        PrefNode node = AppContainer.getSettings().findNode(key);
        if (node instanceof ValuePreference) {
            ValuePreference setting = (ValuePreference)node;
            if (setting.getValue() instanceof Boolean)
                return setting;
        }
        throw new RuntimeException(String.format("Invalid setting key: %s", key));
    }

    private LaunchCounter getLaunchCounter() {
        Host host = findHost();
        return host != null ? host.getLaunchCounter() : null;
    }

    /**
     * A null key means no checkbox was shown, so no setting is touched. The version is saved only
     * while a host is still reachable, and the remaining features are passed on to the next
     * dialog.
     */
    private void applyFeature(String key, CheckBox check, ArrayList features, Feature feature) {
        if (null != key)
            getBooleanSetting(key).setValue(check.isChecked());
        features.remove(feature);
        LaunchCounter counter = getLaunchCounter();
        if (null != counter)
            counter.saveVersion(feature.version);
        if (!features.isEmpty())
            showFeatures(features);
    }

    /**
     * Holds the host so that filtering and showing both use its launch counter and fragment
     * manager; add records a plain message with no setting key.
     */
    public static class FeatureDialogBuilder {
        private final Host host;
        private final ArrayList features = new ArrayList();

        FeatureDialogBuilder(Host host) { this.host = host; }

        public FeatureDialogBuilder add(int versionCode, int message) {
            return addFeature(versionCode, message, null, false);
        }

        public FeatureDialogBuilder addFeature(int versionCode, int message, String key, boolean defaultState) {
            addIfNewer(new Feature(versionCode, message, key, defaultState));
            return this;
        }

        public FeatureDialogBuilder addAll(Collection src) {
            for (Feature feature : (Collection<Feature>) src) {
                addIfNewer(feature);
            }
            return this;
        }

        /**
         * Keeps a feature only if it is newer than the counter's previousVersion: with
         * previousVersion 205, a feature at 206 is kept and one at 205 is dropped.
         */
        private void addIfNewer(Feature feature) {
            if (getLaunchCounter().previousVersion < feature.version)
                features.add(feature);
        }

        /**
         * Returns silently when nothing passed the filter or the fragment manager has already
         * saved its state, because DialogFragment.show commits a transaction and FragmentManager
         * rejects commits after state is saved.
         */
        public void show() {
            if (features.isEmpty())
                return;
            FragmentManager fm = host.getDialogFragmentManager();
            if (fm.isStateSaved())
                return;
            Bundle args = new Bundle();
            writeFeatures(args, features);
            NewFeatureDialog dialog = new NewFeatureDialog();
            dialog.setArguments(args);
            dialog.show(fm, "new feature");
        }

        private LaunchCounter getLaunchCounter() {
            return host.getLaunchCounter();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Rebuilds from the remaining features, so they pass the version filter again before the next
     * dialog opens.
     */
    private static void showNextFeature(Host host, Collection features) {
        new FeatureDialogBuilder(host)
                .addAll(features)
                .show();
    }

    /**
     * Resolves the host now, while this fragment is still attached, and posts the next dialog so
     * that it opens only after the current main-thread dismissal work has finished.
     */
    private void showFeatures(final Collection features) {
        if (features.isEmpty())
            return;
        final Host host = findHost();
        if (null == host) return;
        new Handler(Looper.getMainLooper()).post(() -> showNextFeature(host, features));
    }

    /**
     * One note: the version it belongs to, the string resource of its message, an optional boolean
     * setting key and the checkbox's initial state.
     */
    public static class Feature {
        public final int version;
        public final int message;
        public final String key;
        public final boolean enabled;

        private Feature(int version, int message, String key, boolean enabled) {
            this.version = version;
            this.message = message;
            this.key = key;
            this.enabled = enabled;
        }

        /**
         * JSONObject.put with a null key removes the entry, so a feature without a key round-trips
         * through fromJson as null; the names used here must match the ones fromJson reads.
         */
        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("version", version);
                json.put("message", message);
                json.put("key", key);
                json.put("enable", enabled);
                return json.toString();
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Returns null when the text is not JSON or lacks message; a missing version, key or
         * enable falls back to a default, and an empty key becomes null, so that feature shows no
         * checkbox.
         */
        public static Feature fromJson(String jsonString) {
            try {
                JSONObject json = new JSONObject(jsonString);
                int version = json.optInt("version", 2050104);
                int message = json.getInt("message");
                String key = json.optString("key", "");
                boolean defaultState = json.optBoolean("enable", false);
                return new Feature(version, message, key.equals("") ? null : key, defaultState);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Writes each feature as its JSON string under features, the key readFeatures reads back.
     */
    private static void writeFeatures(Bundle os, Collection features) {
        ArrayList<String> json = new ArrayList<>();
        for (Feature feature : (Collection<Feature>) features) {
            json.add(feature.toString());
        }
        os.putStringArrayList("features", json);
    }

    /**
     * Entries that fail to parse stay in the list as null, and a missing array yields an empty
     * list.
     */
    private ArrayList readFeatures(Bundle is) {
        ArrayList<String> json = is.getStringArrayList("features");
        ArrayList result = new ArrayList();
        if (null != json) {
            for (String featureJson : json) {
                Feature feature = Feature.fromJson(featureJson);
                result.add(feature);
            }
        }
        return result;
    }

    /**
     * Shows only the first stored feature; show never stores an empty list. A null entry gives a
     * plain "Nothing to show" dialog and leaves pendingAction unset.
     */
    @Override
    public Dialog onCreateDialog(Bundle closureState) {
        final ArrayList features = readFeatures(requireArguments());
        final Feature feature = (Feature)features.get(0);
        AlertDialog.Builder builder;
        if (null == feature)
            builder = new AlertDialog.Builder(requireContext())
                    .setMessage("Nothing to show");
        else {
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.contents_new_feature_dialog, null);
            final TextView featureDescription = (TextView) dialogLayout.findViewById(R.id.new_feature_description);
            final CheckBox check = (CheckBox) dialogLayout.findViewById(R.id.check_enable_new_feature_now);
            final String key = feature.key;
            featureDescription.setText(feature.message);
            // The checkbox appears only for features tied to a setting, matching applyFeature,
            // which writes a setting only when key is non-null.
            check.setVisibility(null != key ? View.VISIBLE : View.GONE);
            check.setChecked(feature.enabled);
            // After the shown feature is removed, the list captured by the follow-up holds only
            // the features still waiting.
            features.remove(feature);
            // Runs once the dialog is dismissed: applies the checkbox and queues the remaining features.
            pendingAction =  () -> applyFeature(key, check, features, feature);

            // Not cancelable, so the dialog closes through the OK button, which dismisses it and
            // so reaches onDismiss.
            builder = new AlertDialog.Builder(requireContext())
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_tips)
                    .setTitle(getString(R.string.updated_to_version_xxx, "2.5.1"))
                    .setView(dialogLayout)
                    .setPositiveButton(android.R.string.ok, (di, which) -> dismissDialog(di, which));
        }
        return builder.create();
    }

    /**
     * The base class handles the dismissal first; pendingAction is still null if the "Nothing to
     * show" branch was taken.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (null != pendingAction)
            pendingAction.run();
    }
}
