package com.facebook.appevents;

import com.facebook.internal.Utility;

import java.io.Serializable;

/**
 * Value pair of two strings, serialized through the SerializationProxyV1 proxy.
 */
class AccessTokenAppIdPair
  implements Serializable
{
  private final String accessTokenString;
  private final String applicationId;
  
  public AccessTokenAppIdPair(com.facebook.AccessToken source)
  {
    this(source.getToken(), com.facebook.FacebookSdk.getApplicationId());
  }
  
  public AccessTokenAppIdPair(String accessTokenString, String applicationId)
  {
    // accessTokenString is stored as null whenever Utility.isNullOrEmpty(accessTokenString) holds,
    // so equals and hashCode see null.
    this.accessTokenString = Utility.isNullOrEmpty(accessTokenString) ? null : accessTokenString;
    this.applicationId = applicationId;
  }
  
  private Object writeReplace()
  {
    // Only SerializationProxyV1 is written; readResolve rebuilds through the constructor, which
    // normalizes accessTokenString again.
    return new AccessTokenAppIdPair.SerializationProxyV1(this.accessTokenString, this.applicationId);
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof AccessTokenAppIdPair)) {
      return false;
    }
    AccessTokenAppIdPair that = (AccessTokenAppIdPair)other;
    return Utility.areObjectsEqual(that.accessTokenString, this.accessTokenString) && Utility.areObjectsEqual(that.applicationId, this.applicationId);
  }
  
  public String getAccessTokenString()
  {
    return this.accessTokenString;
  }
  
  public String getApplicationId()
  {
    return this.applicationId;
  }
  
  @Override
  public int hashCode()
  {
    // Null fields contribute 0. Equal accessTokenString and applicationId XOR to 0, the same hash
    // as both null.
    return (this.accessTokenString == null ? 0 : this.accessTokenString.hashCode()) ^ (this.applicationId == null ? 0 : this.applicationId.hashCode());
  }
  
  static class SerializationProxyV1
    implements Serializable
  {
    private final String accessTokenString;
    private final String applicationId;
    
    private SerializationProxyV1(String accessTokenString, String applicationId)
    {
      this.accessTokenString = accessTokenString;
      this.applicationId = applicationId;
    }
    
    private Object readResolve()
    {
      return new AccessTokenAppIdPair(this.accessTokenString, this.applicationId);
    }
  }
}
