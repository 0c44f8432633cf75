package cloud.cysalia.camera.helper;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationHelper {

      /**
       * Cancels only animate()-style animations, not a running startAnimation; the view is hidden
       * with GONE only when the fade ends, so it stays tappable until then.
       */
      public static void fadeOut(final View v, int milliseconds) {

           v.animate().cancel();

           AlphaAnimation animation = new AlphaAnimation(1, 0);
           animation.setDuration(milliseconds);
           animation.setAnimationListener(new Animation.AnimationListener() {
                     public void onAnimationStart(Animation anim) {}
                     public void onAnimationRepeat(Animation anim) {}
                     public void onAnimationEnd(Animation anim) {
                           v.setVisibility(View.GONE);
                     }
           });

           v.startAnimation(animation);
      }

      public static void fadeIn(final View v, int milliseconds) {

           // Clearing first stops a running fade-out, so its end listener cannot hide the view;
           // the view is made VISIBLE before the fade-in, as a GONE view is not drawn or animated.
           v.clearAnimation();

           AlphaAnimation animation = new AlphaAnimation(0, 1);
           animation.setDuration(milliseconds);
           animation.setAnimationListener(new Animation.AnimationListener() {
                     public void onAnimationStart(Animation anim) {}
                     public void onAnimationRepeat(Animation anim) {}
                     public void onAnimationEnd(Animation anim) {
                           v.setVisibility(View.VISIBLE);
                     }
           });

           v.setVisibility(View.VISIBLE);
           v.startAnimation(animation);
      }
}
