/*
 * Drives a WaveView through three property animations that run together: a repeating sideways
 * shift, a one-time rise of the water level, and an amplitude that swells and shrinks. They are
 * built once in the constructor and played by start. ObjectAnimator finds each property through
 * reflection, so WaveView must have setters named setWaveShiftRatio, setWaterLevelRatio and
 * setAmplitudeRatio.
 */
package com.raltavel.natives.aim.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * 波浪动画控制器
 */
public class WaveAnimationController {

    private WaveView waveView;
    private AnimatorSet animatorSet;

    public WaveAnimationController(WaveView view){
        this.waveView = view;
        createAnimators();
    }

    public void start() {
        // The wave is made visible before the animators begin, so the first frames are drawn.
        this.waveView.setShowWave(true);
        if (animatorSet != null) {
            animatorSet.start();
        }
    }

    private void createAnimators() {
        List<Animator> animatorList = new ArrayList<Animator>();
        // horizontal animation. wave waves infinitely.
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(this.waveView, "waveShiftRatio", 0f, 1f);
        // The ratio goes linearly from 0 to 1 every second and then jumps back to 0; a full ratio
        // is presumably one wavelength of shift, which would make the loop look seamless.
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(1000);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        animatorList.add(waveShiftAnim);

        // vertical animation.
        // water level increases from 0 to center of WaveView
        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(this.waveView, "waterLevelRatio", 0f, 0.5f);
        // Runs once over 10 s and slows down near the end, so the level settles at 0.5 and stays
        // there.
        waterLevelAnim.setDuration(10000);
        waterLevelAnim.setInterpolator(new DecelerateInterpolator());
        animatorList.add(waterLevelAnim);

        // amplitude animation.
        // wave amplitude increases from min to max
        ObjectAnimator amplitudeAnim = ObjectAnimator.ofFloat(this.waveView,
                "amplitudeRatio", 0.0001f, 0.05f);
        amplitudeAnim.setRepeatCount(ValueAnimator.INFINITE);
        // With REVERSE, the amplitude goes 0.0001 to 0.05 in 5 s and back in another 5 s, so one
        // full swell takes 10 s.
        amplitudeAnim.setRepeatMode(ValueAnimator.REVERSE);
        amplitudeAnim.setDuration(5000);
        amplitudeAnim.setInterpolator(new LinearInterpolator());
        animatorList.add(amplitudeAnim);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
    }

    public void stop(){
        if (this.animatorSet != null) {
            // end() moves the animators to their final values instead of freezing them; the wave
            // is not hidden here.
            this.animatorSet.end();
        }
    }
}
