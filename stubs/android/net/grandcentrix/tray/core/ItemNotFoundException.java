// Stand-in for net.grandcentrix.tray.core.ItemNotFoundException (Tray, not available here): thrown by the
// getters without a default when the key holds no value.
package net.grandcentrix.tray.core;

public class ItemNotFoundException extends Exception {
    public ItemNotFoundException(String message) {
        super(message);
    }
}
