package com.facebook.appevents;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

/**
 * Holds one l per a_2 key; every method locks on this.
 */
class d
{
  private final HashMap<a_2, l> a = new HashMap<>();
  
  /**
   * Creates the state on first use of a key and always stores it back, so any key passed here is
   * in the map afterwards.
   */
  private synchronized l b(a_2 key)
  {
    l state = this.a.get(key);
    if (state == null)
    {
      Context context = com.facebook.FacebookSdk.getApplicationContext();
      state = new l(com.facebook.internal.AttributionIdentifiers.getAttributionIdentifiers(context), g.b(context));
    }
    this.a.put(key, state);
    return state;
  }
  
  public synchronized void a(a_2 key, c_2 item)
  {
    b(key).a(item);
  }
  
  public synchronized void a(k source)
  {
    // A null source is ignored. Otherwise items are merged per key, creating states as needed.
    if (source == null) {
      return;
    }
    for (a_2 key : source.a())
    {
      l state = b(key);
      for (c_2 item : source.a(key)) {
        state.a(item);
      }
    }
  }
  
  public synchronized int b()
  {
    int count = 0;
    for (l state : this.a.values()) {
      count += state.a();
    }
    return count;
  }
  
  public synchronized Set<a_2> a()
  {
    // Returns the map's live key view, not a copy.
    return this.a.keySet();
  }
  
  public synchronized l a(a_2 key)
  {
    return this.a.get(key);
  }
}
