/*
 * Drives three audio effects together for a surround sound: enableSurroundEffect or
 * setSurroundMode store an intensity and a reverb preset, and applySurroundSettings pushes them to
 * the virtualizer, the reverb and a fixed equalizer curve. Above an intensity of 600, a repeating
 * task on the main thread wobbles the virtualizer strength around the stored value. disable, or a
 * lower intensity, cancels that task through the shared handler.
 */
package com.music.Tool;

import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Handler;
import android.os.Looper;

/**
 * 环绕效果增强器
 */
class SurroundEnhancer {
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;
    private Equalizer equalizer;
    private boolean isSurroundEnabled = false;
    private int surroundIntensity = 600; // 0-1000
    private short reverbPreset = PresetReverb.PRESET_LARGEHALL;
    /**
     * Bound to the main looper, so the loop runs on the main thread, and
     * removeCallbacksAndMessages(null) cancels every pending repost.
     */
    private Handler handler;

    public SurroundEnhancer(Virtualizer virtualizer, PresetReverb presetReverb, Equalizer equalizer) {
        this.virtualizer = virtualizer;
        this.presetReverb = presetReverb;
        this.equalizer = equalizer;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 启用环绕效果增强
     */
    public void enableSurroundEffect(boolean enable, int intensity) {
        isSurroundEnabled = enable;
        // Clamps before storing, e.g. 1200 becomes 1000, so the later short cast stays in range;
        // disabling here only clears the flag, and a running loop stops on its next tick.
        surroundIntensity = Math.min(1000, Math.max(0, intensity));
        if (enable) {
            applySurroundSettings();
        }
    }

    /**
     * 应用环绕设置
     */
    private void applySurroundSettings() {
        // While disabled, setSurroundMode still changes the reverb, but the virtualizer, equalizer
        // and loop are left alone.
        if (!isSurroundEnabled) return;

        // 设置虚拟器强度
        virtualizer.setStrength((short) surroundIntensity);

        // 设置混响为模拟环绕效果: the mode's preset, large hall until a mode is set
        presetReverb.setPreset(reverbPreset);

        // 调整均衡器以增强环绕效果
        adjustEQForSurround();

        // 启用动态环绕效果
        if (surroundIntensity > 600) {
            enableDynamicSurround();
        } else {
            // A lower intensity stops a loop started before.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 为环绕效果调整均衡器
     */
    private void adjustEQForSurround() {
        // 固定的环绕均衡曲线
        short[] surroundEQ = {
                1500, 1000, 0, -500, -1000,  // 低频
                0, 1000, 1500, 1250, 1000     // 高频
        };

        if (equalizer != null) {
            // With fewer than ten bands only the first entries are written; bands past ten keep
            // their level.
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                if (i < surroundEQ.length) {
                    equalizer.setBandLevel(i, surroundEQ[i]);
                }
            }
        }
    }

    /**
     * 启用动态环绕效果
     */
    private void enableDynamicSurround() {
        // 避免重复启动多个动态循环
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            private int phase = 0;

            @Override
            public void run() {
                if (!isSurroundEnabled) return;

                // 动态调整环绕强度
                int dynamicIntensity = surroundIntensity + (int)(Math.sin(phase * 0.1) * 30);
                dynamicIntensity = Math.min(1000, Math.max(0, dynamicIntensity));
                virtualizer.setStrength((short) dynamicIntensity);

                phase++;
                if (phase > 100) phase = 0;

                // Reposts every 100 ms until disable() or an intensity of 600 or less clears the handler.
                handler.postDelayed(this, 100);
            }
        }, 100);
    }

    /**
     * 设置环绕模式
     */
    public void setSurroundMode(int mode) {
        // Unknown modes change nothing but still reapply the current settings; modes 2 and 3
        // exceed 600 and start the loop when enabled, while modes 0 and 1 cancel it.
        switch (mode) {
            case 0: // 基础环绕
                surroundIntensity = 450;
                presetReverb.setPreset(reverbPreset = PresetReverb.PRESET_SMALLROOM);
                break;
            case 1: // 标准环绕
                surroundIntensity = 600;
                presetReverb.setPreset(reverbPreset = PresetReverb.PRESET_MEDIUMROOM);
                break;
            case 2: // 强烈环绕
                surroundIntensity = 750;
                presetReverb.setPreset(reverbPreset = PresetReverb.PRESET_LARGEHALL);
                break;
            case 3: // 剧场环绕
                surroundIntensity = 850;
                presetReverb.setPreset(reverbPreset = PresetReverb.PRESET_LARGEROOM);
                break;
        }
        applySurroundSettings();
    }

    /**
     * 禁用环绕效果
     */
    public void disable() {
        // Clearing the flag makes a runnable already running return without reposting; the effects
        // keep their last strength and preset.
        isSurroundEnabled = false;
        handler.removeCallbacksAndMessages(null);
    }
}
