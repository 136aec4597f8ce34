/*
 * Single-method callback that receives a Kakao SDK OAuth token together with any error.
 */
package com.taltaza.library;

import com.kakao.sdk.auth.model.OAuthToken;

public interface Callback {
	public abstract void callback(OAuthToken oAuthToken, Throwable error);
}
