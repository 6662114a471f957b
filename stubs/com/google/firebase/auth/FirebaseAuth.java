/*
 * Stand-in for the Firebase Auth sign-in service, which no registry serves and which is not rebuilt:
 * a sign-in always succeeds as the user of the given email.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.forResult(new AuthResult(new FirebaseUser(email)));
    }
}
