/*
 * Stops the animation on a row's contact photo once it finishes. It keeps the adapter and the
 * row's view holder it was built for, and it ignores the start and repeat events.
 */
package polis.app.callrecorder.recordings;

import android.view.animation.Animation;

class ClearAnimationListener
  implements Animation.AnimationListener
{
  ClearAnimationListener(RecordingsAdapter recordingsAdapter, RecordingsAdapter.RecordingViewHolder holder)
  {
    this.adapter = recordingsAdapter;
    this.holder = holder;
  }
  
  @Override
  public void onAnimationEnd(Animation animation) {
    // Clearing the animation cancels it and detaches it from the photo, so a later animation can
    // start on the same view.
    this.holder.contactPhoto.clearAnimation();
  }
  
  final RecordingsAdapter adapter;
  
  final RecordingsAdapter.RecordingViewHolder holder;
  
  @Override
  public void onAnimationRepeat(Animation animation) {}
  
  @Override
  public void onAnimationStart(Animation animation) {}
}
