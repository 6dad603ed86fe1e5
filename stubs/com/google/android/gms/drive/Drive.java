package com.google.android.gms.drive;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

/** Stand-in for Play services' Drive API: only the app-folder scope the sign-in request asks for. */
public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);

    private Drive() {
    }
}
