// Stand-in for Kakao's sign-in SDK, which no registry here serves: the account part of a user.
package com.kakao.sdk.user.model;

public class Account {
    private final String email;

    public Account(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
