package com.mivorio.dev455392.app675995;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Custom configuration for Glide.
 */
public class GlideConfiguration implements a {

    /**
     * Only the decode format is set here; all other builder settings keep their defaults.
     */
    @Override
    public final void a(final GlideBuilder builder) {
        // Decode images as ARGB_8888 bitmaps
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
