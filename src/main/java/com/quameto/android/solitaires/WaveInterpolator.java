package com.quameto.android.solitaires;

import android.view.animation.Interpolator;

/*
 * One period of a sine wave between 0 and 1, starting and ending at 0.5
 */
class WaveInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        // Examples: 0 gives 0.5, 0.25 gives 1, 0.5 gives 0.5, 0.75 gives 0, 1 gives 0.5.
        return (float) (0.5 + Math.sin(2 * Math.PI * input) * 0.5);
    }
}
