/*
 * Holds one account's last registration result as an immutable value: status code and text,
 * expiry, and whether the account is registered, all set once in the constructor.
 */
package org.welrivel.api;

/**
 * The last registration outcome of an account.
 */
public class SipProfileState {
    private final long accountId;
    private final int statusCode;
    private final String statusText;
    private final int expires;
    private final boolean registered;

    public SipProfileState(long accountId, int statusCode, String statusText, int expires, boolean registered) {
        this.accountId = accountId;
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.expires = expires;
        this.registered = registered;
    }

    public long getAccountId() { return accountId; }

    public int getStatusCode() { return statusCode; }

    public String getStatusText() { return statusText; }

    public int getExpires() { return expires; }

    public boolean isRegistered() { return registered; }
}
