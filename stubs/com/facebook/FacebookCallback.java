/*
 * Stand-in for the Facebook SDK (not the SDK): the outcome of a login or share screen.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
