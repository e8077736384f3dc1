/*
 * Obtains a Google account auth token for the lh2 service and exposes it with a canonical user
 * name. Factory.create either returns a stored override or builds an Implementation, whose
 * constructor at once does a blocking lookup of the first com.google account with the service_lh2
 * feature and fetches its token. Account manager failures become AuthException with a reason code,
 * while a missing account or null token leaves the object unauthenticated without throwing.
 * Callers therefore check isAuthenticated before reading getUserName and getAuthToken.
 * invalidateToken discards the current token and repeats the same lookup.
 */
package com.sonyericsson.socialengine.plugins.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

/**
 * Handles authentication and authorization for picasa.
 */
public interface IPicasaAuthentication {

    /**
     * Thrown in case of an error occured when authorizing with Picasa.
     */
    public static final class AuthException extends Exception {
        /**
         * Reason for exception
         */
        private int mReason;
        private static final long serialVersionUID = 1L;

        /**
         *  An exception with this value occurs in case of a problem
         *  with the account that is being authenticated.
         */
        public static final int ACCOUNT_PROBLEM = 0;

        /**
         * An exception of this type occurs in case there are any
         * communication-related problems when authenticating.
         */
        public static final int COMMUNICATION_PROBLEMS = 1;

        /**
         * The reason is stored as given; the code here only passes ACCOUNT_PROBLEM or
         * COMMUNICATION_PROBLEMS.
         */
        public AuthException(final int reason) {
            mReason = reason;
        }

        /**
         * Returns the reason that this exception was thrown
         * @return Reason for exception
         */
        public int getReason() {
            return mReason;
        }
    }

    /**
     * Real implementations of this class.
     */
    public static final class Implementation implements IPicasaAuthentication {
        /**
         * Both stay null until a token is fetched; isAuthenticated reports whether both are set.
         */
        private String mUserName;
        private String mAuthToken;

        /**
         * The constant for the account type we use on Android.
         */
        private static final String ACCOUNT_TYPE = "com.google";

        /**
         * The google account service name.
         */
        private static final String SERVICE_NAME = "lh2";

        /**
         * The google account feature name for service access.
         */
        private static final String FEATURE_SERVICE_NAME = "service_lh2";

        /**
         * Private so instances come only through Factory.create; it throws when the account
         * manager call fails, but still returns, unauthenticated, when no account or token is
         * found.
         */
        private Implementation(final AccountManager accountManager) throws AuthException {
            getAndSaveToken(accountManager);
        }

        private void getAndSaveToken(final AccountManager accountManager) throws AuthException {
            try {
                // The two null arguments are the callback and handler, so getResult waits for the
                // answer and must not run on the main thread.
                Account[] accounts = accountManager.getAccountsByTypeAndFeatures(ACCOUNT_TYPE,
                        new String[] {
                            FEATURE_SERVICE_NAME
                        }, null, null).getResult();
                if (accounts != null && accounts.length > 0) {
                    // Only the first matching account is used when several exist.
                    Account account = accounts[0];
                    // With notifyAuthFailure true, the platform posts a notification when the user
                    // must grant access and null is returned instead of a token.
                    String token = accountManager.blockingGetAuthToken(account, SERVICE_NAME, true);
                    if (token != null) {
                        // Name and token are written together only when a token came back, so this
                        // path never sets one without the other.
                        mUserName = canonicalizeUsername(account.name);
                        mAuthToken = token;
                    }
                }
            } catch (OperationCanceledException e) {
                // Cancellation and authenticator errors both map to ACCOUNT_PROBLEM, while
                // IOException maps to COMMUNICATION_PROBLEMS, letting callers tell account trouble
                // from network trouble.
                throw new AuthException(AuthException.ACCOUNT_PROBLEM);
            } catch (AuthenticatorException e) {
                throw new AuthException(AuthException.ACCOUNT_PROBLEM);
            } catch (IOException e) {
                throw new AuthException(AuthException.COMMUNICATION_PROBLEMS);
            }
        }

        /**
         * Canonicalizes the given username: lowercases it and removes any
         * "@gmail.com" / "@googlemail.com" postfix.
         * @param name The username to process.
         * @return The canonicalized form of the username.
         */
        private static String canonicalizeUsername(final String name) {
            // canonicalize the username by removing the @gmail.com or @googlemail.com suffix
            String nameLowercase = name.toLowerCase(Locale.US);
            String result = nameLowercase;

            if (nameLowercase.contains("@gmail.") || nameLowercase.contains("@googlemail.")) {
                // strip the @gmail.whatever out of the account name
                int index = nameLowercase.indexOf('@');
                // The first '@' is known to exist because the contains check matched one; it and
                // everything after it are dropped.
                result = nameLowercase.substring(0, index);
            }

            return result;
        }

        @Override
        public String getUserName() {
            return mUserName;
        }

        @Override
        public String getAuthToken() {
            return mAuthToken;
        }

        @Override
        public boolean isAuthenticated() {
            // Both values must be non-null; a lookup that found no account or received a null
            // token leaves them null.
            return mUserName != null && mAuthToken != null;
        }

        @Override
        public void suggestAddAccount(final Context context) {
            try {
                AccountManager accountManager = AccountManager.get(context);
                // With no activity passed, the add-account flow for com.google does not start its
                // UI itself but returns an intent to launch.
                AccountManagerFuture<Bundle> future = accountManager
                        .addAccount(ACCOUNT_TYPE, null, null, null, null, null, null);
                // getResult blocks until the authenticator answers; a missing intent means nothing
                // is shown.
                Intent addAccountIntent = future.getResult().getParcelable(AccountManager.KEY_INTENT);
                if (addAccountIntent != null) {
                    // NEW_TASK is required because the given context may not be an activity.
                    addAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(addAccountIntent);
                }
            } catch (OperationCanceledException e) {
                // Do nothing, the user canceled the operation.
            } catch (AuthenticatorException e) {
                // Ignored, no account is added
            } catch (IOException e) {
                // Ignored, no account is added
            }
        }

        @Override
        public boolean accountExists(final Context context) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
            // Unlike the token lookup, any com.google account counts here, even one lacking the
            // service_lh2 feature.
            return accounts.length > 0;
        }

        @Override
        public void invalidateToken(final Context context) {
            AccountManager accountManager = AccountManager.get(context);
            // Invalidating first makes the account manager drop its cached copy, so the following
            // lookup fetches a fresh token rather than the same one.
            accountManager.invalidateAuthToken(ACCOUNT_TYPE, mAuthToken);
            try {
                // If the lookup finds no account or token, or throws, the fields keep their
                // previous values; a thrown error is only logged.
                getAndSaveToken(accountManager);
            } catch (AuthException e) {
                Log.i("PicasaPlugin", "Failed to get token", e);
            }
        }
    }

    /**
     * Access to the user name <em>after</em> authentication has completed.
     * Only valid if {@link #isAuthenticated} returns true.
     *
     * @return The username that we have authenticated for.
     */
    String getUserName();

    /**
     * Access to authentication token <em>after</em> authentication has completed.
     * Only valid if {@link #isAuthenticated} returns true.
     *
     * @return The authentication token for Picasa Webalbums.
     */
    String getAuthToken();

    /**
     * Determines if we at the moment are authenticates against picasa web albums.
     *
     * @return True if you can use {@link #getAuthToken} and
     *         {@link #getUserName()} to access the data.
     *         False otherwise.
     */
    boolean isAuthenticated();

    /**
     * Shows the UI to add a new Google account.
     *
     * @param context The context to use when launching UI.
     */
    void suggestAddAccount(final Context context);

    /**
     * Whether a Google account exists on the device.
     * @param context The context used to access the account manager.
     * @return true if a Google account exists on the device, otherwise false.
     */
    boolean accountExists(final Context context);

    /**
     * In case of an invalid token this method removes the old token and acquires a new one
     * @param context the context to use for acquiring the new token
     */
    void invalidateToken(final Context context);

    /**
     * Factory class which creates the implementation of the IPicasaAuthentication and since
     * the Factory supports it a mock object can be used when testing
     */
    public static final class Factory {

        /**
         * When set, create returns this same object every time and never touches the account
         * manager; null restores the real lookup.
         */
        private static IPicasaAuthentication sPicasaAuthentication;

        /**
         * Perform the actual authentication.
         *
         * @param accountManager The Android AccountManager to use for auth.
         * @throws AuthException If the authentication fails for some reason.
         * @return The IPicasaAuthentication that will supply a working
         *         auth token for the Picasa Webalbums service.
         */
        public static IPicasaAuthentication create(final AccountManager accountManager)
                throws AuthException {

            if (sPicasaAuthentication != null) {
                return sPicasaAuthentication;
            } else {
                // Each call builds a new Implementation and repeats the blocking lookup, since
                // nothing is cached between calls.
                return new Implementation(accountManager);
            }
        }

        /**
         * Set mocked IPicasaAuthentication that always will be used when create is called
         * @param authentication IPicasaAuthentication to use
         */
        public static void setPicasaAuthentication(final IPicasaAuthentication authentication) {
            sPicasaAuthentication = authentication;
        }
    }
}
