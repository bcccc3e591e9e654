/*
 * Animates a fixed pool of 80 snowflakes on a canvas. Each updateAndDraw call moves and paints
 * every flake, but only while start has set the running flag. The flakes share one Paint, one
 * Random and the width and height given at construction. A flake that falls past the bottom is
 * reset above the top with fresh random values, so the pool never grows or shrinks.
 */
package com.music.Tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Random;

// 雪花系统
class SnowflakeSystem {
    private ArrayList<Snowflake> snowflakes = new ArrayList<>();
    private Paint paint = new Paint();
    private int width, height;
    private Random random = new Random();
    /**
     * This starts false, so updateAndDraw draws nothing until start is called.
     */
    private boolean isRunning = false;

    // 雪花内部类
    private class Snowflake {
        float x, y; // 位置
        float speedY; // 下落速度
        float swingSpeed; // 摆动速度
        float swingRange; // 摆动范围
        float swingPhase; // 摆动相位
        float size; // 大小
        float rotation; // 旋转角度
        float rotationSpeed; // 旋转速度
        int alpha; // 透明度
        long birthTime; // 出生时间

        Snowflake() {
            reset();
        }

        /**
         * New values fall in fixed ranges: x from 0 up to width, y from -100 up to 0, speed from 1
         * to 3 px per frame, size from 4 to 12, and alpha from 100 to 199.
         */
        void reset() {
            x = random.nextFloat() * width;
            y = -random.nextFloat() * 100; // 从屏幕上方出现
            speedY = 1 + random.nextFloat() * 2; // 下落速度
            swingSpeed = 0.01f + random.nextFloat() * 0.05f; // 摆动速度
            swingRange = 10 + random.nextFloat() * 20; // 摆动范围
            swingPhase = random.nextFloat() * (float) Math.PI * 2; // 摆动相位
            size = 4 + random.nextFloat() * 8; // 大小
            rotation = random.nextFloat() * 360;
            rotationSpeed = (random.nextFloat() - 0.5f) * 2; // 旋转速度
            alpha = 100 + random.nextInt(100); // 透明度
            birthTime = System.currentTimeMillis();
        }

        /**
         * Motion is applied per call, not per elapsed time, so speed follows the frame rate. For
         * example, with a height of 1000 and speedY of 2, a flake starting at y = -50 needs about
         * 550 frames to pass 1050.
         */
        void update() {
            // 更新垂直位置
            y += speedY;

            // 更新水平摆动
            swingPhase += swingSpeed;
            double swing = Math.sin(swingPhase) * swingRange;
            // The offset is scaled by 0.1, so with the largest swingRange of 30 a flake moves at
            // most 3 px sideways per frame.
            x += swing * 0.1f; // 应用摆动

            // 更新旋转
            rotation += rotationSpeed;

            // 检查是否飞出屏幕底部
            if (y > height + 50) {
                reset();
            }
        }

        void draw(Canvas canvas) {
            // 创建雪花路径
            Path path = createSnowflakePath();

            // 保存画布状态
            canvas.save();

            // 应用变换
            canvas.translate(x, y);
            // The canvas is translated first, so the rotation turns the flake around its own
            // centre.
            canvas.rotate(rotation);

            // 设置画笔属性
            paint.setColor(Color.WHITE);
            // Alpha is set after setColor because setColor(WHITE) also resets alpha to 255.
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.FILL);

            // 绘制雪花
            canvas.drawPath(path, paint);

            // 恢复画布状态
            canvas.restore();
        }

        /**
         * The path is rebuilt on every draw from the current size. Each of the six arms is a line
         * from the origin plus a closed branch that runs from 30% to 70% along the arm and reaches
         * armWidth to each side.
         */
        private Path createSnowflakePath() {
            Path path = new Path();

            // 雪花由6个主要臂组成
            float armLength = size;
            float armWidth = size * 0.3f;

            for (int i = 0; i < 6; i++) {
                float angle = (float) (i * Math.PI / 3); // 每个臂60度

                // 计算臂的方向
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);

                // 主臂
                path.moveTo(0, 0);
                path.lineTo(cos * armLength, sin * armLength);

                // 添加侧枝
                float sideX = -sin;
                // The vector (-sin, cos) is the arm direction turned 90 degrees, which gives the
                // branch its width.
                float sideY = cos;

                path.moveTo(cos * armLength * 0.3f, sin * armLength * 0.3f);
                path.lineTo(cos * armLength * 0.3f + sideX * armWidth,
                           sin * armLength * 0.3f + sideY * armWidth);
                path.lineTo(cos * armLength * 0.7f + sideX * armWidth,
                           sin * armLength * 0.7f + sideY * armWidth);
                // Example with size 10 and i = 0: the branch is a rectangle from x 3 to 7 and y -3
                // to 3.
                path.lineTo(cos * armLength * 0.7f,
                           sin * armLength * 0.7f);
                path.lineTo(cos * armLength * 0.7f - sideX * armWidth,
                           sin * armLength * 0.7f - sideY * armWidth);
                path.lineTo(cos * armLength * 0.3f - sideX * armWidth,
                           sin * armLength * 0.3f - sideY * armWidth);
                path.close();
            }

            return path;
        }
    }

    public SnowflakeSystem(int width, int height) {
        this.width = width;
        this.height = height;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);

        // 创建初始雪花
        for (int i = 0; i < 80; i++) {
            snowflakes.add(new Snowflake());
        }
    }

    public void updateAndDraw(Canvas canvas) {
        if (!isRunning) return;

        // 更新并绘制所有雪花
        for (Snowflake snowflake : snowflakes) {
            snowflake.update();
            snowflake.draw(canvas);
        }
    }

    public void start() {
        isRunning = true;
    }

    public void stop() {
        isRunning = false;
    }
}
