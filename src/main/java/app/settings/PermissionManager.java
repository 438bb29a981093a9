/*
 * Runs Android runtime permission requests, each tied to an integer request code. newRequest hands
 * out rising codes and stores each request in a sparse array. request() records permissions that
 * are already granted and collects the rest. It lets the callback show a rationale before asking
 * the system. Results come back through dispatchResult by code and flow through onResult into
 * recordResults and reportResults. The result continuation clears the in-progress flag so that the
 * request can run again. Manager and requests point at each other and at the activity only through
 * weak references.
 */
package app.settings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.branotix.nobapp.atuner.ErrorReport;

public class PermissionManager {
    /**
     * Handed to the callback so that it can resume the flow when ready. proceed runs the next step
     * on the calling thread.
     */
    public interface Continuation {
        public void proceed();
    }

    public interface PermissionCallback {
        public void showRationale(String permissions[], Continuation cont);
        public void showResult(PermissionBatch batch, Continuation cont);
    }

    /**
     * Both lists follow the order of the request's permissions array, and every requested
     * permission lands in exactly one of them.
     */
    public static class PermissionBatch {
        public final List granted, denied;
        private PermissionBatch(List granted, List denied) {
            this.granted = granted;
            this.denied = denied;
        }
    }

    public static class PermissionRequest {
        /**
         * Weak link to the manager; getOwner returns null once the manager has been collected.
         */
        private final WeakReference owner;
        private final int requestCode;
        private final String permissions[];
        /**
         * Keeps each permission's last known grant state across calls. request() skips any
         * permission already recorded here, so this request object never asks again for a
         * permission recorded as denied.
         */
        private final Map grantedStates = new HashMap();
        private final PermissionCallback callback;
        /**
         * Set by request() and cleared only when the callback calls proceed on the result
         * continuation. While it is set, request() returns at once.
         */
        private boolean inProgress = false;

        private PermissionRequest(PermissionManager owner, int requestCode,
                                  String permissions[], PermissionCallback callback) {
            this.owner = new WeakReference(owner);
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.callback = callback;
        }

        private Activity getActivity() {
            return getOwner().getActivity();
        }

        /**
         * Returns false only when the result names a permission this request never asked for.
         * Permissions absent from the result are not checked here; reportResults counts them as
         * denied unless they were recorded earlier.
         */
        private boolean verifyAllReturned(String _permissions[]) {
            Set expected = new HashSet(), given = new HashSet();
            Collections.addAll(expected, this.permissions);
            Collections.addAll(given, _permissions);
            given.removeAll(expected);
            if (given.size() > 0) {
                ErrorReport.logError(new PermissionException(String.format("%s are missed",
                                                                           Arrays.toString(given.toArray()))));
                return false;
            }
            return true;
        }

        private boolean isGranted(String permission) {
            return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
        }

        private void requestPermissions(final List toRequest) {
            // Nothing is left to ask, so the result path runs at once with empty arrays.
            // showResult still fires, built only from grantedStates.
            if (toRequest.size() == 0) {
                getOwner().dispatchResult(this.requestCode, new String[0], new int[0]);
                return;
            }
            // toRequest is a raw List, so its items are cast one by one into the String[] that
            // ActivityCompat.requestPermissions takes. The answer later arrives tagged with
            // requestCode.
            Object array[] = toRequest.toArray();
            String strArray[] = new String[array.length];
            for (int i = 0; i < array.length; ++i)
                strArray[i] = (String) array[i];
            ActivityCompat.requestPermissions(getActivity(), strArray, this.requestCode);
        }

        private void requestWithRationale(List shouldShowRationale, final List toRequest) {
            // Permissions that need an explanation hold back the system request until the callback
            // calls proceed. The callback sees only that subset, while the later request covers
            // all of toRequest.
            if (shouldShowRationale.isEmpty()) {
                requestPermissions(toRequest);
            } else {
                String strArray[] = new String[shouldShowRationale.size()];
                shouldShowRationale.toArray(strArray);
                callback.showRationale(strArray, new Continuation() {
                        @Override
                        public void proceed() {
                            requestPermissions(toRequest);
                        }
                    });
            }
        }

        private PermissionManager getOwner() {
            return (PermissionManager) this.owner.get();
        }

        private void reportResults() {
            List granted = new ArrayList(), denied = new ArrayList();
            // Walks the requested permissions, not the returned ones, so a permission with no
            // recorded state counts as denied.
            for (String permission : this.permissions) {
                Boolean isGranted = (Boolean) this.grantedStates.get(permission);
                if (isGranted != null && isGranted)
                    granted.add(permission);
                else
                    denied.add(permission);
            }
            PermissionBatch batch = new PermissionBatch(granted, denied);
            callback.showResult(batch, new Continuation() {
                    @Override
                    public void proceed() {
                        inProgress = false;
                    }
                });
        }

        private void onResult(String _permissions[], int results[]) {
            // A result naming an unrequested permission is logged and dropped without reporting,
            // which leaves inProgress set.
            if (verifyAllReturned(_permissions)) {
                recordResults(_permissions, results);
                reportResults();
            }
        }

        private boolean shouldShowRationale(String permission) {
            return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
        }

        private void recordResults(String _permissions[], int results[]) {
            for (int i = 0; i < _permissions.length; ++i) {
                String permission = _permissions[i];
                // results is index-aligned with _permissions. A later answer
                // overwrites an earlier one.
                boolean granted = results[i] == PackageManager.PERMISSION_GRANTED;
                this.grantedStates.put(permission, granted);
            }
        }

        public synchronized void request() {
            if (isInProgress())
                return;
            inProgress = true;
            List toRequest = new ArrayList(), shouldShowRationale = new ArrayList();
            // Already-recorded permissions are skipped. Ones the system reports as granted are
            // recorded as true without asking. Only the rest are requested, and a rationale is
            // shown for those the system flags.
            for (String permission : this.permissions) {
                if (this.grantedStates.containsKey(permission))
                    continue;
                if (isGranted(permission))
                    this.grantedStates.put(permission, true);
                else {
                    toRequest.add(permission);
                    if (shouldShowRationale(permission))
                        shouldShowRationale.add(permission);
                }
            }
            requestWithRationale(shouldShowRationale, toRequest);
        }

        public synchronized boolean isInProgress() {
            return this.inProgress;
        }

        public static class PermissionException extends Exception {
            public PermissionException(String message) {
                super(message);
            }
        }
    }

    private final WeakReference activity;
    private final SparseArray requests = new SparseArray();
    private int nextCode = 0;

    public PermissionManager(Activity activity) {
        this.activity = new WeakReference(activity);
    }

    private Activity getActivity() {
        return (Activity) this.activity.get();
    }

    public synchronized PermissionRequest newRequest(String permissions[],
                                                     PermissionCallback callback) {
        // Codes start at 0 and grow by one per request, so each request has its own slot in the
        // sparse array.
        int requestCode = this.nextCode++;
        PermissionRequest request = new PermissionRequest(this, requestCode, permissions, callback);
        this.requests.put(requestCode, request);
        return request;
    }

    public synchronized final void dispatchResult(int requestCode, String _permissions[],
                                                  int results[]) {
        PermissionRequest request = (PermissionRequest) this.requests.get(requestCode);
        // Codes with no stored request are ignored.
        if (request != null)
            request.onResult(_permissions, results);
    }
}
