/*
 * Robolectric tests of FirebaseWrapper against an in-memory database that starts empty and tells
 * child listeners of a change before each write returns. start() builds a wrapper, registers a
 * listener that logs every lock status and every UI refresh into events, initializes it and idles
 * the main looper; read() and seed() inspect and prepare records directly under the app mode's
 * table. Each seed picks a new random idApp, so records left by earlier steps never collide with
 * the one under test.
 */
package com.belritia.common.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belritia.common.AppState;
import com.belritia.common.MyApplication;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FirebaseWrapperTest {
    /**
     * Table of the default app mode; in ISOKRATIS mode records go under android/isokratisgold
     * instead, as the first test checks.
     */
    private static final String TABLE = "android/analogiongold/";

    private final MyApplication app = MyApplication.getInstance();
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    private String idApp = UUID.randomUUID().toString();
    private final List<Object> events = new ArrayList<>();
    private final FirebaseListener listener = new FirebaseListener() {
        @Override
        public void onLockStatusUpdate(LockStatus newStatus) {
            events.add(newStatus);
        }

        @Override
        public void updateUi() {
            events.add("ui");
        }
    };

    private FirebaseWrapper start() {
        FirebaseWrapper wrapper = new FirebaseWrapper();
        wrapper.addListener(listener);
        wrapper.initFirebase("device-1", idApp);
        // Runs whatever initFirebase posted to the main looper, so the record is in place before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return wrapper;
    }

    private static Map<?, ?> read(String path) {
        Object[] value = new Object[1];
        // The in-memory database answers single reads before returning, so value[0] is set by the
        // return; a missing path gives null.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return (Map<?, ?>) value[0];
    }

    private void seed(String appVer, LockStatus lockStatus) {
        idApp = UUID.randomUUID().toString();
        Map<String, Object> record = new HashMap<>();
        record.put("idApp", idApp);
        record.put("appVer", appVer);
        record.put("lockStatus", lockStatus.name());
        // UserData has no field named extra, so reading this record must tolerate unknown keys.
        record.put("extra", true);
        // Written before start, so initFirebase finds an existing record instead of creating one.
        db.child(TABLE + idApp).setValue(record);
    }

    @Test
    public void initSignsInAndWritesAbsentRecordInTheAppModesTable() {
        FirebaseWrapper wrapper = start();
        Map<?, ?> record = read(TABLE + idApp);
        assertTrue(wrapper.getHasSetUp());
        assertEquals(Arrays.asList("device-1", idApp, "1.0", "NONE", 0, 0, 0),
                Arrays.asList(record.get("idDevice"), record.get("idApp"), record.get("appVer"), record.get("lockStatus"),
                        record.get("premium"), record.get("countPlay"), record.get("countDemo")));
        // getLockStatusVal has no matching setter and must not turn into a stored key.
        assertFalse(record.containsKey("lockStatusVal"));
        // Sign-in here returns a user with the email it was given, so this log line shows which
        // email initFirebase signed in with.
        assertTrue(ShadowLog.getLogsForTag(FirebaseWrapper.TAG).stream().anyMatch(log -> log.msg.equals("initFirebase: user@app.example")));

        // Same idApp, new mode: the record must now appear under the other table.
        app.appMode = AppState.AppMode.ISOKRATIS;
        start();
        assertEquals(idApp, read("android/isokratisgold/" + idApp).get("idApp"));
    }

    @Test
    public void offlineInitDoesNotRead() {
        // With no active network, initFirebase must not set up and must not write the record.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(start().getHasSetUp());
        assertNull(read(TABLE + idApp));
    }

    @Test
    public void existingRecordGetsCurrentVersionAndItsLockStatusActedOn() {
        // The stored version 0.9 is overwritten with the running 1.0, and a stored LOCK_DO is
        // passed to listeners unchanged.
        seed("0.9", LockStatus.LOCK_DO);
        start();
        assertEquals("1.0", read(TABLE + idApp).get("appVer"));
        assertEquals(Arrays.asList(LockStatus.LOCK_DO), events);

        events.clear();
        // A stored UNLOCK_OK reaches listeners as UNLOCK_DO.
        seed("1.0", LockStatus.UNLOCK_OK);
        start();
        assertEquals(Arrays.asList(LockStatus.UNLOCK_DO), events);

        events.clear();
        // LOCK_OK and NONE are not passed on as statuses; LOCK_OK sets lock_forever, NONE clears
        // it, and each start gives one UI refresh, which makes the two ui events.
        seed("1.0", LockStatus.LOCK_OK);
        start();
        assertTrue(app.getPrefs().getBoolean("lock_forever", false));
        seed("1.0", LockStatus.NONE);
        start();
        assertFalse(app.getPrefs().getBoolean("lock_forever", true));
        assertEquals(Arrays.asList("ui", "ui"), events);
    }

    @Test
    public void consoleLockStatusChangeReachesListeners() {
        FirebaseWrapper wrapper = start();
        DatabaseReference lockStatus = db.child(TABLE + idApp + "/lockStatus");
        // The first write repeats the stored NONE, so no change event fires; of the rest, only
        // LOCK_DO and UNLOCK_DO reach listeners, while LOCK_OK and UNLOCK_OK add nothing, not even
        // a UI refresh.
        for (LockStatus status : LockStatus.values()) {
            lockStatus.setValue(status.name());
        }
        assertEquals(Arrays.asList(LockStatus.LOCK_DO, LockStatus.UNLOCK_DO), events);

        // After LOCK_OK and with lock_forever true, a console LOCK_DO adds no event; NONE is
        // passed on and clears lock_forever, bringing the count to three.
        wrapper.updateLockStatus(LockStatus.LOCK_OK);
        app.saveBoolean("lock_forever", true);
        lockStatus.setValue("LOCK_DO");
        lockStatus.setValue("NONE");
        assertEquals(LockStatus.NONE, events.get(events.size() - 1));
        assertEquals(3, events.size());
        assertFalse(app.getPrefs().getBoolean("lock_forever", true));

        wrapper.removeListener(listener);
        // The listener was removed, so this change leaves the count at 3.
        lockStatus.setValue("UNLOCK_DO");
        assertEquals(3, events.size());
    }

    @Test
    public void updatesChangeTheStoredRecord() {
        FirebaseWrapper wrapper = start();
        // A LOCK_DO update is not stored: the record keeps NONE, while UNLOCK_OK below is stored.
        wrapper.updateLockStatus(LockStatus.LOCK_DO);
        assertEquals("NONE", read(TABLE + idApp).get("lockStatus"));
        wrapper.updateLockStatus(LockStatus.UNLOCK_OK);
        assertEquals("UNLOCK_OK", read(TABLE + idApp).get("lockStatus"));
        // Afterwards the record must read NONE, premium 1, one play and two demos:
        // lockedLockStatusUpdate resets the status and each counter call adds one to the stored
        // count.
        wrapper.lockedLockStatusUpdate();
        wrapper.updatePremium();
        wrapper.increasePlayCounter();
        wrapper.increaseDemoCounter();
        wrapper.increaseDemoCounter();
        Map<?, ?> record = read(TABLE + idApp);
        assertEquals(Arrays.asList("NONE", 1, 1, 2),
                Arrays.asList(record.get("lockStatus"), record.get("premium"), record.get("countPlay"), record.get("countDemo")));
    }
}
