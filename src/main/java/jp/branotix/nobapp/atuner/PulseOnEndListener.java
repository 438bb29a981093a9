/*
 * Animator listener that FadeInRunnable attaches to its fade-in. When that animation ends it
 * starts the activity's endless pulse on the same view, after an 8000 ms delay with a 2500 ms
 * cycle. It ignores start, cancel and repeat events.
 */
package jp.branotix.nobapp.atuner;

import android.animation.Animator;

class PulseOnEndListener implements Animator.AnimatorListener {
    final FadeInRunnable fadeIn;

    PulseOnEndListener(FadeInRunnable fadeIn) {
        this.fadeIn = fadeIn;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fadeIn.activity.pulseView(fadeIn.view, 8000, 2500);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
