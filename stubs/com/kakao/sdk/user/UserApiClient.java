// Stand-in for Kakao's sign-in SDK, which no registry here serves. It holds the account that
// a call on it has set (none by default) in place of Kakao's servers.
package com.kakao.sdk.user;

import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static final UserApiClient INSTANCE = new UserApiClient();
    private User account;

    public static UserApiClient getInstance() {
        return INSTANCE;
    }

    /** Signs the given account in on this device; null signs it out. */
    public void setAccount(User account) {
        this.account = account;
    }

    public User getAccount() {
        return account;
    }

    public void me(Function2<? super User, ? super Throwable, Unit> callback) {
        if (account == null) {
            callback.invoke(null, new IllegalStateException("no Kakao account signed in"));
        } else {
            callback.invoke(account, null);
        }
    }
}
