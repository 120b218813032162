/*
 * Stand-in for Firebase's InstanceIdResult: the token that the app sends as TokenId.
 */
package com.google.firebase.iid;

public interface InstanceIdResult
{
    String getToken();
}
