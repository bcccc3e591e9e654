/*
 * Renders an animated star field with occasional shooting stars onto a Canvas supplied per frame.
 * Each updateAndDraw call advances every object by one step and draws it, so animation speed
 * follows how often the caller invokes it; nothing is drawn until start() has been called, and
 * stop() makes later calls return at once. Both inner classes read the enclosing width, height and
 * Random, so positions are bound to the size given at construction. Stars persist and are
 * re-randomized in place, while meteors are created in bursts and removed once faded or off
 * screen.
 */
package com.music.Tool;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Random;

public class ParticleSystem {

    // 恒星颜色集合
    private static final int[] STAR_COLORS = {
            0xFFFFFFFF, 0xFFF8F8FF, 0xFFE6F0FF, 0xFFD4E8FF,
            0xFFB8D4FF, 0xFFA0C8FF, 0xFF8CB4F0, 0xFF78A0E0
    };

    /**
     * Filled once with 300 stars in the constructor and never resized; stars are reset in place
     * instead of replaced.
     */
    private ArrayList<Particle> particles = new ArrayList<>();
    private ArrayList<Meteor> meteors = new ArrayList<>();
    private Paint paint = new Paint();
    private Paint bgPaint = new Paint();
    private int width, height;
    private Random random = new Random();
    private boolean isRunning = false;
    /**
     * Time of the last meteor burst; starting at 0 makes the first burst eligible from the first
     * frame.
     */
    private long lastMeteorTime = 0;

    public ParticleSystem(int w, int h) {
        width = w;
        height = h;
        paint.setAntiAlias(true);
        // Alpha 0x1F is 31 of 255, so each frame darkens what is already on the canvas by about
        // 12% instead of clearing it; the streaks appear only if the canvas still holds the
        // previous frame.
        bgPaint.setColor(0x1F000000);  // 半透明黑色背景，产生拖影效果

        // 初始化恒星
        for (int i = 0; i < 300; i++) {
            particles.add(new Particle());
        }
    }

    public void updateAndDraw(Canvas canvas) {
        if (!isRunning) return;

        canvas.drawRect(0, 0, width, height, bgPaint);

        for (Particle p : particles) {
            p.update();
            paint.setColor(p.color);
            paint.setAlpha(p.alpha);
            canvas.drawCircle(p.x, p.y, p.size, paint);
        }

        long currentTime = System.currentTimeMillis();
        // Two gates: at least 4 s since the last burst, then a 2% chance per call. Example: at 60
        // calls per second the expected wait once the 4 s have passed is 50 calls, under one
        // second.
        if (currentTime - lastMeteorTime > 4000 && random.nextFloat() < 0.02) {
            // nextInt(2) gives 0 or 1, so a burst adds 1 or 2 meteors.
            int count = random.nextInt(2) + 1;
            for (int i = 0; i < count; i++) {
                meteors.add(new Meteor());
            }
            lastMeteorTime = currentTime;
        }

        // Walks backwards so meteors.remove(i) does not shift an unvisited meteor into the index
        // just handled.
        for (int i = meteors.size() - 1; i >= 0; i--) {
            Meteor meteor = meteors.get(i);
            meteor.update();

            // 绘制平滑的拖尾
            for (int j = 0; j < meteor.trailX.size(); j++) {
                // Index 0 is the newest trail point. progress uses the fixed trailLength of 25, so
                // point j gets alpha × (1 − j/25) and its size shrinks toward 42%: j = 0 is drawn
                // at full alpha, j = 24 keeps 4% of it.
                float progress = (float)j / meteor.trailLength;
                float alpha = meteor.alpha * (1.0f - progress);
                float size = meteor.trailSize.get(j) * (1.0f - progress * 0.6f);
                paint.setColor(meteor.color);
                paint.setAlpha((int)alpha);
                canvas.drawCircle(meteor.trailX.get(j), meteor.trailY.get(j), size, paint);
            }

            paint.setColor(meteor.color);
            paint.setAlpha(meteor.alpha);
            canvas.drawCircle(meteor.x, meteor.y, meteor.size, paint);

            if (meteor.isFinished()) {
                meteors.remove(i);
            }
        }
    }

    public void start() { isRunning = true; }
    public void stop() { isRunning = false; }

    /**
     * A star drifts less than 0.05 px per step on each axis, twinkles via a sine of its phase, and
     * is re-randomized rather than removed.
     */
    private class Particle {
        float x, y, speedX, speedY, size;
        int alpha;
        int color;
        long birthTime;
        float twinklePhase;
        float twinkleSpeed;      // 闪烁速度
        boolean isBright;        // 是否是亮星

        Particle() {
            reset();
        }

        void reset() {
            x = random.nextFloat() * width;
            y = random.nextFloat() * height;
            // 极度缓慢的移动速度
            speedX = (random.nextFloat() - 0.5f) * 0.1f;
            speedY = (random.nextFloat() - 0.5f) * 0.1f;
            // 星星的大小和透明度
            size = random.nextFloat() * 1.5f + 0.5f;      // 基础尺寸
            alpha = random.nextInt(80) + 40;              // 基础亮度
            color = STAR_COLORS[random.nextInt(STAR_COLORS.length)];
            birthTime = System.currentTimeMillis();
            twinklePhase = random.nextFloat() * (float) Math.PI * 2;  // 随机初始相位
            twinkleSpeed = random.nextFloat() * 0.015f + 0.005f;  // 极慢的闪烁速度
            isBright = random.nextFloat() < 0.3f;  // 30%概率成为亮星
            if (isBright) {
                size *= 1.8f;  // 亮星更大
                alpha += 60;    // 亮星更亮
            }
        }

        void update() {
            x += speedX;
            y += speedY;
            
            // 到达边界后直接重置位置
            if (x < 0 || x > width || y < 0 || y > height) {
                reset();
            }
            
            // 生命周期40秒
            if (System.currentTimeMillis() - birthTime > 40000) {
                reset();
            }
            
            // 极度缓慢的闪烁效果
            twinklePhase += twinkleSpeed;
            // 闪烁幅度为基础亮度的一半
            int baseAlpha = isBright ? 120 : 60;
            // baseAlpha/2 is integer division. Bright stars swing 120 ± 60 (60–180) and others 60
            // ± 30 (30–90); with twinkleSpeed between 0.005 and 0.02 radians per step, a full
            // cycle takes roughly 314 to 1257 steps.
            alpha = (int) (baseAlpha + Math.sin(twinklePhase) * (baseAlpha/2));
        }
    }

    private class Meteor {
        float x, y, speedX, speedY, size;
        int alpha;
        int color;
        /**
         * Three parallel lists with index 0 newest; every insert and removal touches all three
         * together so one index always means one trail point.
         */
        ArrayList<Float> trailX = new ArrayList<>();
        ArrayList<Float> trailY = new ArrayList<>();
        ArrayList<Float> trailSize = new ArrayList<>();
        int trailLength = 25;
        long birthTime;
        boolean isSlowType;
        float originalSpeedX, originalSpeedY;  // 记录原始速度，用于减速效果

        Meteor() {
            // 随机决定流星类型
            isSlowType = random.nextFloat() < 0.3f;  // 30%概率生成缓慢的流星

            // Slow meteors start inside the right 20% of the screen; fast ones start 0–100 px past
            // the right edge and enter moving left and down.
            if (isSlowType) {
                // 缓慢的弧线流星
                x = width * 0.8f + random.nextFloat() * width * 0.2f;  // 从右上区域生成
                y = random.nextFloat() * height * 0.4f;  // 上半部分
                speedX = -random.nextFloat() * 1.5f - 0.5f;  // 缓慢的水平速度
                speedY = random.nextFloat() * 1.0f + 0.5f;   // 缓慢的下降速度
                size = random.nextFloat() * 1.2f + 0.8f;     // 较小的尺寸
            } else {
                // 快速流星
                x = width + random.nextFloat() * 100;
                y = random.nextFloat() * height * 0.5f;
                speedX = -random.nextFloat() * 6 - 3;
                speedY = random.nextFloat() * 3 + 1.5f;
                size = random.nextFloat() * 2 + 1.5f;
            }

            int colorType = random.nextInt(3);
            // Picks one of three blues with equal odds; the third is STAR_COLORS[3].
            color = colorType == 0 ? 0xFFA0C8FF : (colorType == 1 ? 0xFFB8D4FF : STAR_COLORS[3]);
            alpha = 255;
            birthTime = System.currentTimeMillis();

            // Kept so the slow-type slowdown scales from the launch speed each step instead of
            // compounding on an already reduced one.
            originalSpeedX = speedX;
            originalSpeedY = speedY;
        }

        void update() {
            // 记录当前位置到轨迹列表
            trailX.add(0, x);
            trailY.add(0, y);
            trailSize.add(0, size);

            // 控制轨迹长度
            if (trailX.size() > trailLength) {
                trailX.remove(trailX.size() - 1);
                trailY.remove(trailY.size() - 1);
                trailSize.remove(trailSize.size() - 1);
            }

            // 只为快速流星添加额外轨迹点
            if (!isSlowType && trailX.size() > 1) {
                float lastX = trailX.get(1);
                float lastY = trailY.get(1);
                float distance = (float)Math.sqrt(Math.pow(x - lastX, 2) + Math.pow(y - lastY, 2));

                if (distance > 6) {
                    int steps = (int)(distance / 3);
                    for (int i = 1; i <= steps; i++) {
                        float ratio = (float)i / (steps + 1);
                        float newX = lastX + (x - lastX) * ratio;
                        float newY = lastY + (y - lastY) * ratio;
                        float newSize = size * (1.0f - ratio * 0.4f);

                        // Inserting each new point at index 1 pushes earlier ones back, so after
                        // the loop the points run from nearest the current position to nearest the
                        // previous one, keeping the newest-first order.
                        trailX.add(1, newX);
                        trailY.add(1, newY);
                        trailSize.add(1, newSize);
                    }

                    // Interpolated points use up the 25 slots, so a fast trail spans fewer steps:
                    // at 3 points per step it covers about 8 steps.
                    while (trailX.size() > trailLength) {
                        trailX.remove(trailX.size() - 1);
                        trailY.remove(trailY.size() - 1);
                        trailSize.remove(trailSize.size() - 1);
                    }
                }
            }

            // Moved after recording, so trail point 0 sits one step behind the head drawn at (x,
            // y).
            x += speedX;
            y += speedY;

            long lifeTime = System.currentTimeMillis() - birthTime;

            // Slow type: speed falls linearly to 30% over 4 s. Alpha holds at 255 for 2 s, then
            // falls to 0 at 4 s, which finishes it. Fast type: after 2.5 s alpha drops 8 per call
            // and stops at 0 after 32 calls.
            if (isSlowType) {
                // 缓慢流星的减速效果
                float progress = Math.min(1.0f, lifeTime / 4000.0f);  // 4秒为一个周期
                speedX = originalSpeedX * (1.0f - progress * 0.7f);  // 逐渐减速
                speedY = originalSpeedY * (1.0f - progress * 0.7f);  // 逐渐减速

                // 后期开始淡出
                if (lifeTime > 2000) {
                    alpha = Math.max(0, (int)(255 * (1.0f - (lifeTime - 2000) / 2000.0f)));
                }
            } else {
                // 快速流星逐渐淡出
                if (lifeTime > 2500) {
                    alpha = Math.max(0, alpha - 8);
                }
            }
        }

        boolean isFinished() {
            if (isSlowType) {
                return alpha <= 0;
            } else {
                // Fast meteors also end once more than 100 px past the left or bottom edge, which
                // can happen before they fade; slow ones end only by fading.
                return alpha <= 0 || x < -100 || y > height + 100;
            }
        }
    }
}
