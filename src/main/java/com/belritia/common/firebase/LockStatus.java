/*
 * Lock states, stored in UserData records as their enum names.
 */
package com.belritia.common.firebase;

public enum LockStatus {
    NONE, LOCK_DO, LOCK_OK, UNLOCK_DO, UNLOCK_OK
}
