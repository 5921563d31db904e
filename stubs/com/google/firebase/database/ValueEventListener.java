/*
 * Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database): told
 * the data at a location or query at once and after each change.
 */
package com.google.firebase.database;

import android.support.annotation.NonNull;

public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot dataSnapshot);

    void onCancelled(@NonNull DatabaseError databaseError);
}
