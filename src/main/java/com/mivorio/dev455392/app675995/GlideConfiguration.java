/*
 * Glide module whose single option makes Glide decode images as ARGB_8888 bitmaps; it registers no
 * components.
 */
package com.mivorio.dev455392.app675995;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Custom configuration for Glide.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Decode images as ARGB_8888 bitmaps
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
