/*
 * Groups analytics events by token and app-id pair, with one SessionEventsState per pair. Each
 * state is created on first use from the attribution identifiers and the anonymous device GUID of
 * the SDK's application context. Events arrive singly through addEvent or in bulk from
 * PersistedEvents, and getEventCount sums the accumulated counts of all states.
 */
package com.facebook.appevents;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

/**
 * Holds one SessionEventsState per AccessTokenAppIdPair key; every method locks on this.
 */
class AppEventCollection
{
  private final HashMap<AccessTokenAppIdPair, SessionEventsState> stateMap = new HashMap<>();
  
  private synchronized SessionEventsState getSessionEventsState(AccessTokenAppIdPair key)
  {
    // A missing key gets a new state. The put runs on both paths, so an existing state is simply
    // stored again unchanged.
    SessionEventsState state = this.stateMap.get(key);
    if (state == null)
    {
      Context context = com.facebook.FacebookSdk.getApplicationContext();
      state = new SessionEventsState(com.facebook.internal.AttributionIdentifiers.getAttributionIdentifiers(context), AppEventsLogger.getAnonymousAppDeviceGUID(context));
    }
    this.stateMap.put(key, state);
    return state;
  }
  
  public synchronized void addEvent(AccessTokenAppIdPair key, AppEvent item)
  {
    getSessionEventsState(key).addEvent(item);
  }
  
  public synchronized void addPersistedEvents(PersistedEvents source)
  {
    if (source == null) {
      return;
    }
    // Each persisted key's events are appended to that key's state, which is created if absent; a
    // null source adds nothing.
    for (AccessTokenAppIdPair key : source.keySet())
    {
      SessionEventsState state = getSessionEventsState(key);
      for (AppEvent item : source.get(key)) {
        state.addEvent(item);
      }
    }
  }
  
  public synchronized int getEventCount()
  {
    int count = 0;
    for (SessionEventsState state : this.stateMap.values()) {
      count += state.getAccumulatedEventCount();
    }
    return count;
  }
  
  public synchronized Set<AccessTokenAppIdPair> keySet()
  {
    // Returns the map's live key view rather than a copy, so it reflects keys added later.
    return this.stateMap.keySet();
  }
  
  public synchronized SessionEventsState get(AccessTokenAppIdPair key)
  {
    // Returns null for an unknown key instead of creating a state as addEvent does.
    return this.stateMap.get(key);
  }
}
