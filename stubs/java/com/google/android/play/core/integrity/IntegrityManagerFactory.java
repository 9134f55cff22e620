// Stand-in for Google Play's Integrity API (com.google.android.play:integrity), whose device service
// cannot be had here. Only the members that PlayIntegrityRegistration calls; the token it gives is
// bound to the request hash in a way the stub server in stubs/ checks at registration.
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager();
    }
}
