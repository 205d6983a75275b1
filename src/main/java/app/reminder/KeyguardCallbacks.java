/*
 * Casts an untyped object to KeyguardManager's dismiss callback; null passes through, and any
 * other type throws ClassCastException.
 */
package app.reminder;

import android.app.KeyguardManager;

public abstract class KeyguardCallbacks {
    public static KeyguardManager.KeyguardDismissCallback toDismissCallback(Object callback) {
        return (KeyguardManager.KeyguardDismissCallback) callback;
    }
}
