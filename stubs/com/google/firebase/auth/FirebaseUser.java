/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth): the signed-in user, whose
 * uid is "uid_" + the Facebook user id behind the token it signed in with.
 */
package com.google.firebase.auth;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashSet;
import java.util.Set;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private final Set<String> providers = new HashSet<>();

    FirebaseUser(FirebaseAuth auth, String uid, String provider) {
        this.auth = auth;
        this.uid = uid;
        providers.add(provider);
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    /**
     * Links another provider's account; a provider can be linked once, so linking the Facebook
     * account the user signed in with fails.
     */
    @NonNull
    public Task<AuthResult> linkWithCredential(@NonNull final AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        FirebaseAuth.post(new Runnable() {
            @Override
            public void run() {
                if (FirebaseAuth.facebookUserId(credential) == null) {
                    source.setException(FirebaseAuth.invalidCredential());
                } else if (!providers.add(credential.provider)) {
                    source.setException(new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED",
                            "User has already been linked to the given provider."));
                } else {
                    source.setResult(FirebaseAuth.result(FirebaseUser.this));
                }
            }
        });
        return source.getTask();
    }

    /**
     * Deletes the account and signs it out.
     */
    @NonNull
    public Task<Void> delete() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseAuth.post(new Runnable() {
            @Override
            public void run() {
                auth.deleted(FirebaseUser.this);
                source.setResult(null);
            }
        });
        return source.getTask();
    }
}
