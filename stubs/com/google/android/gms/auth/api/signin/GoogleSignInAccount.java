package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Play services' GoogleSignInAccount: the account a sign-in result carried, with the scopes it was granted. */
public class GoogleSignInAccount {
    private final String id;
    private final String givenName;
    private final Uri photoUrl;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String id, String givenName, Uri photoUrl, Set<Scope> grantedScopes) {
        this.id = id;
        this.givenName = givenName;
        this.photoUrl = photoUrl;
        this.grantedScopes = Collections.unmodifiableSet(new LinkedHashSet<>(grantedScopes));
    }

    public String getId() {
        return id;
    }

    public String getGivenName() {
        return givenName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Package-private in this stub, unlike Play services, where getGrantedScopes is public.
     */
    Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
