/*
 * Record of one app install that the Realtime Database stores and reads back by field name;
 * @IgnoreExtraProperties lets records with unknown keys still map. The lock status is held as its
 * enum name so the stored value is a plain string, and typed accessors convert on the way in and
 * out.
 */
package com.belritia.common.firebase;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class UserData {
    public String idDevice;
    public String idApp;
    public String device;
    public String appVer;
    public int premium;
    public int countPlay;
    public int countDemo;
    public String lockStatus;
    public long lastUpd;

    /**
     * Needed by the database mapper, which builds the object before filling its fields.
     */
    public UserData() {
    }

    public UserData(String idDevice, String idApp, String device, String appVer, int premium, int countPlay, int countDemo, LockStatus lockStatus, long lastUpd) {
        this.idDevice = idDevice;
        this.idApp = idApp;
        this.device = device;
        this.appVer = appVer;
        this.premium = premium;
        this.countPlay = countPlay;
        this.countDemo = countDemo;
        // lockStatus must not be null here, or name() throws NullPointerException.
        this.lockStatus = lockStatus.name();
        this.lastUpd = lastUpd;
    }

    public String getIdApp() {
        return idApp;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setPremium(int premium) {
        this.premium = premium;
    }

    public int getCountPlay() {
        return countPlay;
    }

    public void setCountPlay(int countPlay) {
        this.countPlay = countPlay;
    }

    public int getCountDemo() {
        return countDemo;
    }

    public void setCountDemo(int countDemo) {
        this.countDemo = countDemo;
    }

    public void setLastUpd(long lastUpd) {
        this.lastUpd = lastUpd;
    }

    public LockStatus getLockStatusVal() {
        // Throws IllegalArgumentException for a name outside LockStatus, and NullPointerException
        // when lockStatus is unset, as in a record stored without that key.
        return LockStatus.valueOf(lockStatus);
    }

    public void setLockStatusEnum(LockStatus lockStatus) {
        this.lockStatus = lockStatus.name();
    }
}
