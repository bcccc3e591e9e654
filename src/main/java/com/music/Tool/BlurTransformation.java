/*
 * Glide bitmap transformation that turns a loaded image into a generated background by handing it,
 * with the application context and a radius, to SmartBackgroundTransformer; the radius also goes
 * into the disk cache key.
 */
package com.music.Tool;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that builds a background image via SmartBackgroundTransformer
 */
public class BlurTransformation extends BitmapTransformation {
    private static final int VERSION = 2;
    private static final String ID = "com.yourpackage.BlurTransformation." + VERSION;
    
    private final Context context;
    private final float radius;

    public BlurTransformation(Context context, float radius) {
        // The application context is kept instead of the passed one, so a cached transformation
        // does not hold a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {
        // Delegate to our SmartBackgroundTransformer
        return SmartBackgroundTransformer.createSmartBackground(context, toTransform, radius);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key joins ID and radius, so each radius gets its own cache entries, and raising
        // VERSION changes ID so older cached results no longer match.
        messageDigest.update((ID + radius).getBytes(CHARSET));
    }
}
