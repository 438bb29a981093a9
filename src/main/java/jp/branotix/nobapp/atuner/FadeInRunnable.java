/*
 * Makes a view visible and fades its alpha from 0 to 1 over 250 ms. The animator goes into the
 * activity's animators list so stopAnimators can cancel it, and PulseOnEndListener starts the
 * pulse when the fade ends.
 */
package jp.branotix.nobapp.atuner;

import android.animation.ObjectAnimator;
import android.view.View;

class FadeInRunnable implements Runnable {
    final TunerMainActivity activity;
    final View view;

    FadeInRunnable(TunerMainActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        view.setVisibility(View.VISIBLE);
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeInAnimator.setDuration(250L);
        fadeInAnimator.addListener(new PulseOnEndListener(this));

        activity.animators.add(fadeInAnimator);

        fadeInAnimator.start();
    }
}
