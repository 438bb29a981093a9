/*
 * Callback told which node's change set off a notification.
 */
package app.settings;

public interface ChangeListener {
    public void onChanged(PrefNode cause);
}
