package app.restore;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

/**
 * Holds one owner's saved-state registry, which must be attached before any restore.
 */
public final class SavedStateController {
    public static final Factory FACTORY = new Factory();
    private boolean restored;
    private final SavedStateOwner owner;
    private final SavedStateRegistry savedStateRegistry;

    public static final SavedStateController create(SavedStateOwner owner) {
        return FACTORY.create(owner);
    }

    public static final class Factory {
        private Factory() {
        }

        public final SavedStateController create(SavedStateOwner owner) {
            return new SavedStateController(owner);
        }
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return this.savedStateRegistry;
    }

    /**
     * Valid only while the owner's lifecycle is still INITIALIZED; a later call throws. Afterwards
     * restored is true, meaning the registry has been attached.
     */
    public final void attach() {
        final Lifecycle lifecycle = this.owner.getLifecycle();
        if (!(lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED)) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage".toString());
        }
        Recreator rec = new Recreator(this.owner);
        lifecycle.a(rec);
        this.savedStateRegistry.performAttach(lifecycle);
        this.restored = true;
    }

    /**
     * Attaches on the first call, so a first restore also needs an INITIALIZED owner.
     */
    public final void performRestore(Bundle outBundle) {
        if (!this.restored) {
            attach();
        }
        final Lifecycle lifecycle = this.owner.getLifecycle();
        // Restoring is only allowed before the owner has reached STARTED
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            String state = String.valueOf(lifecycle.getCurrentState());
            throw new IllegalStateException(("performRestore cannot be called when owner is " + state).toString());
        }
        this.savedStateRegistry.f(outBundle);
    }

    /**
     * There is no lifecycle check here, unlike in performRestore.
     */
    public final void performSave(Bundle outBundle) {
        this.savedStateRegistry.g(outBundle);
    }

    private SavedStateController(SavedStateOwner owner) {
        this.owner = owner;
        this.savedStateRegistry = new SavedStateRegistry();
    }
}
