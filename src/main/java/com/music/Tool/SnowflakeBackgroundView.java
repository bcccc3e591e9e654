/*
 * Hosts an endless snowfall animation. The first size change creates a SnowflakeSystem sized to
 * the view and starts it. Each onDraw advances and paints every flake, then calls invalidate to
 * schedule the next frame. startAnimation and stopAnimation only toggle the system's running flag.
 */
package com.music.Tool;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class SnowflakeBackgroundView extends View {
    private SnowflakeSystem snowflakeSystem;

    public SnowflakeBackgroundView(Context context) {
        super(context);
        init();
    }

    public SnowflakeBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Drawing goes to a hardware layer; the null argument keeps the default layer paint.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The system is built only once, so later resizes keep the first width and height.
        if (snowflakeSystem == null) {
            snowflakeSystem = new SnowflakeSystem(w, h);
            snowflakeSystem.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The system is still null before the first size change, so early frames draw nothing.
        if (snowflakeSystem != null) {
            snowflakeSystem.updateAndDraw(canvas);
        }
        // 继续动画
        invalidate();
    }

    public void startAnimation() {
        if (snowflakeSystem != null) {
            snowflakeSystem.start();
        }
        invalidate(); // 重新开始动画循环
    }

    public void stopAnimation() {
        if (snowflakeSystem != null) {
            snowflakeSystem.stop();
        }
    }
}
