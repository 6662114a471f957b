/*
 * Keeps a per-app record in Firebase Realtime Database under a mode-specific path and relays
 * lock-status changes to registered listeners. initFirebase stores the ids, starts an email
 * sign-in and attaches a child listener to the record. When a network is available it also reads
 * the record once; that read either creates a fresh record or loads it, syncs the app version and
 * emits lock updates or UI refreshes. Most update and counter methods change the cached userData
 * and rewrite the whole record, and they return early while userData is null. Listeners are called
 * synchronously from the database callbacks.
 */
package com.belritia.common.firebase;

import android.os.Build;

import com.belritia.common.AppState;
import com.belritia.common.MyApplication;
import com.belritia.common.util.Logger;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashSet;
import java.util.Set;

public class FirebaseWrapper {
    public static final String TAG = "FirebaseWrapper";
    /**
     * Path prefix that the constructor picks by appMode; the record lives at dbTable/idApp.
     */
    private String dbTable = "";
    private FirebaseAuth mAuth;
    private String idDevice;
    private String idApp;
    private DatabaseReference dbRef;
    /**
     * Local copy of the record, null until the initial read returns or writeNewUserData runs;
     * every write uploads this whole object.
     */
    private UserData userData;
    /**
     * Set true once the single read completes, whether or not a record existed.
     */
    private boolean hasSetUp = false;

    /**
     * HashSet ignores duplicate registrations and has no fixed order; adding or removing a
     * listener during an emit loop throws ConcurrentModificationException.
     */
    private Set<FirebaseListener> firebaseListenerSet = new HashSet<>();

    public void addListener(FirebaseListener toAdd) {
        firebaseListenerSet.add(toAdd);
    }

    public void removeListener(FirebaseListener toRemove) {
        firebaseListenerSet.remove(toRemove);
    }

    public void emitOnLockStatusUpdate(LockStatus newStatus) {
        for (FirebaseListener listener : firebaseListenerSet) {
            listener.onLockStatusUpdate(newStatus);
        }
    }

    public void emitOnUpdateUi() {
        for (FirebaseListener listener : firebaseListenerSet) {
            listener.updateUi();
        }
    }

    @IgnoreExtraProperties
    public class User {
        public String username = "user@app.example";
        public String email = "PASSWORD_PLACEHOLDER";
    }

    public FirebaseWrapper() {
        // Reads appMode from the application instance, so construction needs that instance with
        // appMode assigned; every mode other than ISOKRATIS uses the second path.
        if (MyApplication.getInstance().appMode == AppState.AppMode.ISOKRATIS) {
            dbTable = "android/isokratisgold";
        }
        else {
            dbTable = "android/analogiongold";
        }

        Logger.debug(TAG, "FirebaseWrapper: initialize!!!");
        dbRef = FirebaseDatabase.getInstance().getReference();
    }

    public boolean getHasSetUp() {
        return hasSetUp;
    }

    private void writeNewUserData() {
        // Starts the record with premium and both counters at 0, lock status NONE and the current
        // time; the device name is the upper-cased manufacturer plus the model.
        userData = new UserData(idDevice, idApp,Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL, MyApplication.getInstance().appVersion,0, 0, 0, LockStatus.NONE, System.currentTimeMillis());
        dbRef.child(dbTable+"/"+idApp).setValue(userData);
    }

    private void queryUserData() {
        Logger.debug(TAG, "queryUserData() ");
        DatabaseReference userRef = dbRef.child(dbTable+ "/" + idApp);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                userData = snapshot.getValue(UserData.class);
                hasSetUp = true;
                // A missing record, or one without idApp, is replaced by a fresh one, and no lock
                // event or UI refresh is emitted.
                if (userData == null || (userData != null && userData.getIdApp() == null)) {
                    writeNewUserData();
                    return;
                }
                Logger.debug(TAG, "onDataChange: "+userData.toString());
                updateAppVersion();

                // Pending requests LOCK_DO and UNLOCK_DO are forwarded to listeners.
                if (userData.getLockStatusVal() == LockStatus.LOCK_DO || userData.getLockStatusVal() == LockStatus.UNLOCK_DO) {
                    emitOnLockStatusUpdate(userData.getLockStatusVal());
                }


                // An UNLOCK_OK record with no stored "key" preference becomes UNLOCK_DO in the
                // local copy only, without a write, and is emitted as a pending unlock.
                if (userData.getLockStatusVal() == LockStatus.UNLOCK_OK && MyApplication.getInstance().getPrefs().getString("key", "").length()<1) {
                    userData.setLockStatusEnum(LockStatus.UNLOCK_DO);
                    emitOnLockStatusUpdate(userData.getLockStatusVal());
                }

                // Settled states set or clear the lock_forever preference and ask listeners to
                // refresh.
                if (userData.getLockStatusVal() == LockStatus.LOCK_OK) {
                    MyApplication.getInstance().saveBoolean("lock_forever", true);
                    emitOnUpdateUi();
                }
                else if (userData.getLockStatusVal() == LockStatus.NONE) {
                    MyApplication.getInstance().saveBoolean("lock_forever", false);
                    emitOnUpdateUi();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Logger.error(TAG, "getUser:onCancelled", databaseError.toException());
            }
        });
    }

    private void updateDbRef() {
        // Stamps lastUpd and overwrites the whole record, so remote changes made since the last
        // read are replaced by local values.
        userData.setLastUpd(System.currentTimeMillis());
        dbRef.child(dbTable+"/"+idApp).setValue(userData);
    }

    public void lockedLockStatusUpdate() {
        if (userData == null) return;
        // Only an UNLOCK_OK record is reset to NONE; other states are left alone.
        if (userData.getLockStatusVal() == LockStatus.UNLOCK_OK) {
            updateLockStatus(LockStatus.NONE);
        }
    }

    public void updatePremium() {
        if (userData == null) return;
        userData.setPremium( 1);
        updateDbRef();
    }

    public void updateLockStatus(LockStatus newStatus) {
        if (userData == null) return;
        // Request states are never written from here, and an unchanged state skips the upload.
        if (newStatus == LockStatus.LOCK_DO || newStatus == LockStatus.UNLOCK_DO) {
            return;
        }
        if (userData.getLockStatusVal() == newStatus) {
            return;
        }
        userData.setLockStatusEnum(newStatus);
        updateDbRef();
    }

    public void updateAppVersion() {
        // queryUserData calls this after confirming userData is non-null; it uploads only when the
        // stored version differs from the running one.
        if (!userData.getAppVer().equals(MyApplication.getInstance().appVersion)) {
            userData.setAppVer(MyApplication.getInstance().appVersion);
            updateDbRef();
        }
    }

    public void increasePlayCounter() {
        if (userData == null) return;
        // Read-modify-write on the local copy; a counter changed by another client in the meantime
        // is overwritten on upload.
        userData.setCountPlay( userData.getCountPlay()+1);
        updateDbRef();
    }

    public void increaseDemoCounter() {
        if (userData == null) return;
        userData.setCountDemo( userData.getCountDemo()+1);
        updateDbRef();
    }

    /**
     * Each call starts a new sign-in and attaches another child listener, so repeated calls
     * deliver each remote change more than once.
     */
    public void initFirebase(String idDevice, String idApp) {

        this.idDevice = idDevice;
        this.idApp = idApp;

        mAuth = FirebaseAuth.getInstance();
        // Sign-in runs asynchronously; the listener and the read below are set up without waiting
        // for its result.
        mAuth.signInWithEmailAndPassword("user@app.example", "PASSWORD_PLACEHOLDER").addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Logger.verbose(TAG, "linkWithCredential:success");
                FirebaseUser user = task.getResult().getUser();
                Logger.debug(TAG, "initFirebase: "+user.getEmail());
            } else {
                Logger.warning(TAG, "linkWithCredential:failure", task.getException());
            }
        });

        DatabaseReference thisUserRef = dbRef.child(dbTable+ "/" + idApp);

        ChildEventListener childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                Logger.debug(TAG, "onChildAdded: ");
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
                // Only lockStatus changes are handled. The stored string must name a LockStatus
                // constant, or valueOf throws IllegalArgumentException. userData is read here, so
                // this assumes the initial read has completed.
                if (snapshot.getKey().equals("lockStatus")) {

                    LockStatus lockStatus = LockStatus.valueOf(snapshot.getValue().toString());
                    LockStatus lockStatusCurrent = userData.getLockStatusVal();
                    Logger.info(TAG, "onChildChanged: "+lockStatus.toString() +" - "+ lockStatusCurrent.toString());
                    // Changes that report UNLOCK_OK or LOCK_OK are ignored, as are UNLOCK_DO over
                    // UNLOCK_OK and LOCK_DO over LOCK_OK. Any other new state, such as LOCK_DO
                    // over NONE, is emitted, and NONE also clears lock_forever. The local copy is
                    // not updated.
                    if (lockStatus != lockStatusCurrent) {

                        if (lockStatus == LockStatus.UNLOCK_DO && lockStatusCurrent == LockStatus.UNLOCK_OK) {
                        } else if ( lockStatus == LockStatus.UNLOCK_OK) {
                        } else {
                            if (lockStatus == LockStatus.LOCK_DO && lockStatusCurrent == LockStatus.LOCK_OK) {
                            } else if (lockStatus != LockStatus.LOCK_OK) {
                                if (lockStatus == LockStatus.LOCK_OK)
                                    MyApplication.getInstance().saveBoolean("lock_forever", true);
                                if (lockStatus == LockStatus.NONE)
                                    MyApplication.getInstance().saveBoolean("lock_forever", false);
                                emitOnLockStatusUpdate(lockStatus);
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        thisUserRef.addChildEventListener(childEventListener);

        // Without a connection the initial read is skipped, leaving userData null and hasSetUp
        // false, so the null-checked update methods do nothing.
        if (MyApplication.isNetworkConnected()) {
            queryUserData();
            Logger.debug(TAG, "init Firebase UserData");
        }
        else {
            Logger.debug(TAG, "cannot init Firebase UserData, no INTERNET!!!");
        }


    }

}
