package com.norratro;

/**
 * ログインしていない場合の例外
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoginException(String message) {
        super(message);
    }
}
