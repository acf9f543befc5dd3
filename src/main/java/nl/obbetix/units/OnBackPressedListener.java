/*
 * Callback that Template calls in place of its default back handling.
 */
package nl.obbetix.units;

public interface OnBackPressedListener {
    void doBack();
}
