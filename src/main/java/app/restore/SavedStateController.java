/*
 * Wraps a SavedStateRegistryController for one owner and adds lifecycle checks around it.
 * Instances come only from the static factory, which should run while the owner is still being
 * initialized. The first performRestore attaches if attach was not called, so the INITIALIZED
 * check still applies, then refuses to restore once the owner has reached STARTED before
 * delegating; performSave delegates with no checks.
 */
package app.restore;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateController {
    /**
     * The factory is the only way to construct an instance, since both its constructor and the
     * outer constructor are private.
     */
    public static final Factory FACTORY = new Factory();
    private boolean attached;
    private final SavedStateRegistryOwner owner;
    private final SavedStateRegistryController registryController;

    public static final SavedStateController create(SavedStateRegistryOwner owner) {
        return FACTORY.create(owner);
    }

    public static final class Factory {
        private Factory() {
        }

        public final SavedStateController create(SavedStateRegistryOwner owner) {
            return new SavedStateController(owner);
        }
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return this.registryController.getSavedStateRegistry();
    }

    /**
     * Valid only while the owner's lifecycle is still INITIALIZED; a later call throws. Afterwards
     * attached is true.
     */
    public final void attach() {
        final Lifecycle lifecycle = this.owner.getLifecycle();
        if (!(lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED)) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        this.attached = true;
    }

    public final void performRestore(Bundle savedState) {
        // If attach was skipped, a first restore after the owner has left INITIALIZED throws from
        // attach rather than from the STARTED check below.
        if (!this.attached) {
            attach();
        }
        final Lifecycle lifecycle = this.owner.getLifecycle();
        // Restoring is only allowed before the owner has reached STARTED
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            String state = String.valueOf(lifecycle.getCurrentState());
            throw new IllegalStateException("performRestore cannot be called when owner is " + state);
        }
        this.registryController.performRestore(savedState);
    }

    public final void performSave(Bundle outBundle) {
        this.registryController.performSave(outBundle);
    }

    private SavedStateController(SavedStateRegistryOwner owner) {
        this.owner = owner;
        // The registry controller is bound to the same owner whose lifecycle the checks read.
        this.registryController = SavedStateRegistryController.create(owner);
    }
}
