package com.bratebex.listen.model;

/**
 * Asks for a new authorization token (makeToken/...). As with VerifyFeed, the token arrives in
 * the response headers and is passed to the application; callers judge the result by
 * getAuthorizationToken() afterwards, not by what observers are notified with.
 */
public class LoginMakeTokenFeed extends VerifyFeed {
}
