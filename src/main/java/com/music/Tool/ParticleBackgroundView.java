/*
 * The particle system is created and started on the first size change, once width and height are
 * known. Each onDraw advances and paints it, then invalidates, so a new frame follows every frame.
 */
package com.music.Tool;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/** Animated particle background of the player and lyrics screens; draws a {@link ParticleSystem}. */
public class ParticleBackgroundView extends View {
    private ParticleSystem particleSystem;

    public ParticleBackgroundView(Context context) {
        super(context);
    }

    public ParticleBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size sets the particle area; later resizes keep the system built for the
        // old size.
        if (particleSystem == null) {
            particleSystem = new ParticleSystem(w, h);
            particleSystem.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (particleSystem != null) {
            particleSystem.updateAndDraw(canvas);
        }
        // Asks for the next frame at once, so drawing repeats for as long as the view is drawn.
        invalidate();
    }

    public void startAnimation() {
        if (particleSystem != null) {
            particleSystem.start();
        }
        invalidate();
    }

    public void stopAnimation() {
        if (particleSystem != null) {
            particleSystem.stop();
        }
    }
}
