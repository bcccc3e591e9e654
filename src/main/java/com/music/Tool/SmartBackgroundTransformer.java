/*
 * Turns a cover image into a dimmed, blurred background bitmap. createSmartBackground classifies
 * the image from a 16×16 sample as red, dark, bright, vibrant or normal, applies a colour matrix
 * chosen for that class, blurs a one-tenth-size copy with RenderScript, then paints a black layer
 * whose opacity also depends on the class. Intermediate bitmaps are recycled along the way, and
 * the caller's bitmap is only read. The result is about one tenth of the original's width and
 * height, so it has to be scaled up when drawn.
 */
package com.music.Tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

public class SmartBackgroundTransformer {
    private static final String TAG = "SmartBackground";

    // 根据封面图生成模糊背景
    public static Bitmap createSmartBackground(Context context, Bitmap original, float baseBlurRadius) {
        if (original == null) return null;

        try {
            // 1. 分析图片特征
            String imageType = analyzeImageType(original);
            Log.d(TAG, "图片类型: " + imageType);

            // 2. 根据类型应用专门的色彩处理
            Bitmap processed;
            switch (imageType) {
                case "dark":
                    processed = processDarkImage(original);
                    Log.d(TAG, "处理: 暗色图片 -> 大幅提亮");
                    break;
                case "bright":
                    processed = processBrightImage(original);
                    Log.d(TAG, "处理: 亮色图片 -> 降低亮度");
                    break;
                case "vibrant":
                case "red":
                    processed = processVibrantImage(original);
                    Log.d(TAG, "处理: 鲜艳/红色图片 -> 降低饱和度");
                    break;
                default: // normal
                    processed = processNormalImage(original);
                    Log.d(TAG, "处理: 普通图片 -> 轻微优化");
                    break;
            }

            // 3. 应用模糊（根据图片类型选择模糊半径）
            float optimizedBlurRadius = getOptimizedBlurRadius(imageType, baseBlurRadius);
            Bitmap blurred = applyBlur(context, processed, optimizedBlurRadius);

            // 4. 添加适当的遮罩
            Bitmap finalResult = addDarkOverlay(blurred, getOverlayOpacity(imageType));
            
            // 释放中间图片
            if (processed != original) {
                processed.recycle();
            }
            if (blurred != finalResult) {
                blurred.recycle();
            }

            return finalResult;

        } catch (Exception e) {
            e.printStackTrace();
            return original;
        }
    }

    // 分析图片类型
    private static String analyzeImageType(Bitmap bitmap) {
        // 缩小图片快速分析
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
        int[] pixels = new int[256];
        small.getPixels(pixels, 0, 16, 0, 0, 16, 16);

        int darkCount = 0;
        int brightCount = 0;
        int redCount = 0;

        for (int pixel : pixels) {
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);

            float brightness = (red + green + blue) / 3f / 255f;

            // 检测红色占比（简单的红色判定）
            if (red > green * 1.5 && red > blue * 1.5) {
                redCount++;
            }

            // brightness is the channel mean on a 0–1 scale, e.g. (90, 60, 30) gives 0.235 and
            // counts as dark.
            if (brightness < 0.3f) {
                darkCount++;
            } else if (brightness > 0.7f) {
                brightCount++;
            }
        }

        // A 16×16 image is returned as is by createScaledBitmap, and must not be recycled here.
        if (small != bitmap) small.recycle();

        // 判断图片类型
        if (redCount > pixels.length * 0.4) {
            return "red";
        } else if (darkCount > pixels.length * 0.6) {
            return "dark";
        } else if (brightCount > pixels.length * 0.6) {
            return "bright";
        } else {
            // 计算整体饱和度
            float avgSaturation = calculateAverageSaturation(bitmap);
            if (avgSaturation > 0.7f) {
                return "vibrant";
            }
            return "normal";
        }
    }

    // 处理暗色图片 - 大幅提亮
    private static Bitmap processDarkImage(Bitmap original) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Doubling clamps at 255, e.g. a channel of 60 becomes 120 but 150 becomes 255; postConcat
        // then applies the saturation boost to the doubled colour.
        colorMatrix.setScale(2.0f, 2.0f, 2.0f, 1f);

        // 增加饱和度
        ColorMatrix contrast = new ColorMatrix();
        contrast.setSaturation(1.3f);
        colorMatrix.postConcat(contrast);

        return applyColorMatrix(original, colorMatrix);
    }

    // 处理亮色图片 - 降低亮度
    private static Bitmap processBrightImage(Bitmap original) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(0.7f, 0.7f, 0.7f, 1f);
        return applyColorMatrix(original, colorMatrix);
    }

    // 处理鲜艳图片 - 降低饱和度
    private static Bitmap processVibrantImage(Bitmap original) {
        // Images classed red also come here; they differ from vibrant ones only in overlay
        // opacity.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.5f);
        // 红色通道轻微放大，叠加在降饱和之后
        ColorMatrix scale = new ColorMatrix();
        scale.setScale(1.1f, 1.0f, 1.0f, 1f);
        colorMatrix.postConcat(scale);
        return applyColorMatrix(original, colorMatrix);
    }

    // 处理普通图片 - 轻微优化
    private static Bitmap processNormalImage(Bitmap original) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // 轻微提亮
        colorMatrix.setScale(1.2f, 1.2f, 1.2f, 1f);
        return applyColorMatrix(original, colorMatrix);
    }

    // 计算平均饱和度
    private static float calculateAverageSaturation(Bitmap bitmap) {
        float totalSaturation = 0;
        // Caps the sample at 20×20 without keeping aspect: a 10×300 image is sampled as 10×20, a
        // 500×500 one as 20×20.
        int width = Math.min(bitmap.getWidth(), 20);
        int height = Math.min(bitmap.getHeight(), 20);

        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int pixel : pixels) {
            float[] hsv = new float[3];
            Color.colorToHSV(pixel, hsv);
            totalSaturation += hsv[1]; // 饱和度在索引1
        }

        // An image no larger than 20×20 is returned as is by createScaledBitmap, and must not be
        // recycled here.
        if (small != bitmap) small.recycle();
        return totalSaturation / pixels.length;
    }

    // 应用颜色矩阵
    private static Bitmap applyColorMatrix(Bitmap src, ColorMatrix colorMatrix) {
        // Keeps the source size and pixel config; the filter is applied while drawing, so the
        // source is only read.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(src, 0, 0, paint);
        return result;
    }

    // 根据图片类型选择模糊半径（applyBlur 中最大取 25）
    private static float getOptimizedBlurRadius(String imageType, float baseRadius) {
        // Each value is above 25, and applyBlur caps the radius at 25, so every class is blurred
        // at radius 25.
        switch (imageType) {
            case "dark":
                return 80f;
            case "bright":
                return 100f;
            case "red":
            case "vibrant":
                return 60f;
            default:
                return 120f;
        }
    }

    // 添加适应性遮罩
    private static Bitmap addDarkOverlay(Bitmap src, float opacity) {
        // ARGB_8888 regardless of the input config, so the result always carries alpha.
        Bitmap overlay = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);

        // 绘制原图
        canvas.drawBitmap(src, 0, 0, null);

        // 添加适应性遮罩
        Paint paint = new Paint();
        // 0.6 gives alpha 153, 0.4 gives 102 and 0.7 gives 178 after truncation.
        paint.setColor(Color.argb((int)(255 * opacity), 0, 0, 0));
        canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), paint);

        return overlay;
    }

    // 根据图片类型调整遮罩透明度
    private static float getOverlayOpacity(String imageType) {
        switch (imageType) {
            case "dark":
                return 0.6f;  // 更深的遮罩
            case "bright":
                return 0.4f;  // 轻一点的遮罩
            case "red":
                return 0.7f;  // 较深的遮罩，降低红色影响
            case "vibrant":
                return 0.5f;  // 中等遮罩
            default: // normal
                return 0.4f;  // 轻遮罩
        }
    }

    // 模糊实现
    private static Bitmap applyBlur(Context context, Bitmap bitmap, float radius) {
        if (radius <= 0) return bitmap;

        // 缩小图片以提高性能
        int scaledWidth = Math.max(bitmap.getWidth() / 10, 1);
        int scaledHeight = Math.max(bitmap.getHeight() / 10, 1);
        // Filtering is off, so nearest pixels are taken; the blur afterwards smooths the
        // blockiness.
        Bitmap input = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
        // Destination for the blur; its pixels are replaced by copyTo.
        Bitmap output = Bitmap.createBitmap(input);

        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));

        Allocation tmpIn = Allocation.createFromBitmap(renderScript, input);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, output);

        // ScriptIntrinsicBlur accepts radii only up to 25.
        blur.setRadius(Math.min(radius, 25f));
        blur.setInput(tmpIn);
        blur.forEach(tmpOut);
        tmpOut.copyTo(output);

        // A RenderScript context is created and destroyed on every call.
        renderScript.destroy();
        input.recycle();

        return output;
    }
}
