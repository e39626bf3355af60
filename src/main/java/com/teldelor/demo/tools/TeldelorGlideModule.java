package com.teldelor.demo.tools;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp, GlideRequest,
 * GlideOptions and GlideRequests in this package from it; the app uses Glide only through GlideApp.
 */
@GlideModule
public final class TeldelorGlideModule extends AppGlideModule {

    /**
     * Every module is declared here, so Glide need not read modules from the manifest.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
