package com.facebook.appevents;

import com.facebook.internal.Utility;

import java.io.Serializable;

/**
 * Value pair of two strings, serialized through the a_3 proxy.
 */
class a_2
  implements Serializable
{
  private final String a;
  private final String b;
  
  public a_2(com.facebook.AccessToken source)
  {
    this(source.getToken(), com.facebook.FacebookSdk.getApplicationId());
  }
  
  public a_2(String first, String second)
  {
    // a is stored as null whenever u.a(first) holds, so equals and hashCode see null.
    this.a = Utility.isNullOrEmpty(first) ? null : first;
    this.b = second;
  }
  
  private Object writeReplace()
  {
    // Only a_3 is written; readResolve rebuilds through the constructor, which normalizes a again.
    return new a_2.a_3(this.a, this.b);
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof a_2)) {
      return false;
    }
    a_2 that = (a_2)other;
    return Utility.areObjectsEqual((Object)that.a, (Object)this.a) && Utility.areObjectsEqual((Object)that.b, (Object)this.b);
  }
  
  public String a()
  {
    return this.a;
  }
  
  public String b()
  {
    return this.b;
  }
  
  @Override
  public int hashCode()
  {
    // Null fields contribute 0. Equal a and b XOR to 0, the same hash as both null.
    return (this.a == null ? 0 : this.a.hashCode()) ^ (this.b == null ? 0 : this.b.hashCode());
  }
  
  static class a_3
    implements Serializable
  {
    private final String a;
    private final String b;
    
    private a_3(String first, String second)
    {
      this.a = first;
      this.b = second;
    }
    
    private Object readResolve()
    {
      return new a_2(this.a, this.b);
    }
  }
}
