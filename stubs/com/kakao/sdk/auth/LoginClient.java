// Stand-in for Kakao's sign-in SDK, which no registry here serves. A login answers a new token
// for the account set on UserApiClient, or an error when none is set.
package com.kakao.sdk.auth;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class LoginClient {
    private static final String KAKAO_TALK_PACKAGE = "com.kakao.talk";
    private static final LoginClient INSTANCE = new LoginClient();

    public static LoginClient getInstance() {
        return INSTANCE;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(KAKAO_TALK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    /**
     * Both logins ignore the context and open no app or browser. Unlike Kakao's client, they
     * answer at once, with a random access token.
     */
    private void login(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        if (UserApiClient.getInstance().getAccount() == null) {
            callback.invoke(null, new IllegalStateException("no Kakao account to sign in"));
        } else {
            callback.invoke(new OAuthToken(UUID.randomUUID().toString()), null);
        }
    }
}
