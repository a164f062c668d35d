// Stand-in for Google Play services' Drive entry point: API marker, scopes and the local DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api<?> API = new Api<Void>("Drive.API");
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appfolder");
    public static final Scope SCOPE_FILE = new Scope("drive.file");
    public static final DriveApi DriveApi = new LocalDrive();

    private Drive() {
    }
}
