/*
 * Callbacks for lock status changes and for refreshing the UI.
 */
package com.belritia.common.firebase;

public interface FirebaseListener {
    void onLockStatusUpdate(LockStatus newStatus);

    void updateUi();
}
