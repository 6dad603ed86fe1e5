package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Play services' GoogleSignIn: signed out until a sign-in result Intent carries an
 * account. The host answers the Intent of GoogleSignInClient.getSignInIntent() with result data
 * holding EXTRA_ACCOUNT_ID; the account (with no given name or photo) then gets the scopes that
 * sign-in Intent asked for.
 */
public final class GoogleSignIn {
    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";

    /**
     * Kept only in this static field, so it is lost when the process ends, unlike Play services,
     * which stores the last signed-in account on the device.
     */
    private static GoogleSignInAccount signedInAccount;
    private static Set<Scope> requestedScopes = Collections.emptySet();

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return getSignedInAccount();
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in result carries no account")));
        }
        GoogleSignInAccount account;
        synchronized (GoogleSignIn.class) {
            account = new GoogleSignInAccount(id, null, null, requestedScopes);
            signedInAccount = account;
        }
        return Tasks.forResult(account);
    }

    static synchronized GoogleSignInAccount getSignedInAccount() {
        return signedInAccount;
    }

    static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }

    static synchronized void requestScopes(Set<Scope> scopes) {
        requestedScopes = new LinkedHashSet<>(scopes);
    }
}
