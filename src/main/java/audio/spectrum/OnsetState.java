/*
 * Four onset states, each a pair of flags; the constructor takes active before rising, so DROPPING
 * is inactive yet rising.
 */
package audio.spectrum;

public enum OnsetState {
    IDLING(false, false),
    RISING(true, true),
    KEEPING(true, false),
    DROPPING(false, true);

    public final boolean rising;
    public final boolean active;

    OnsetState(boolean active, boolean rising) {
        this.active = active;
        this.rising = rising;
    }
}
