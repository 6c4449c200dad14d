/*
 * Swaps a row's contact photo when its animation starts and clears the animation when it ends. It
 * uses the adapter's image loader and its recordings list.
 */
package polis.app.callrecorder.recordings;

import android.view.animation.Animation;

class ThumbnailAnimationListener
  implements Animation.AnimationListener
{
  ThumbnailAnimationListener(RecordingsAdapter recordingsAdapter, RecordingsAdapter.RecordingViewHolder holder)
  {
    this.adapter = recordingsAdapter;
    this.holder = holder;
  }
  
  @Override
  public void onAnimationEnd(Animation animation) {
    this.holder.contactPhoto.clearAnimation();
  }
  
  @Override
  public void onAnimationRepeat(Animation animation) {}
  
  @Override
  public void onAnimationStart(Animation animation) {
    // The record is looked up by the holder's current adapter position, and its phone number picks
    // the contact image.
    this.holder.contactPhoto.setImageDrawable(this.adapter.contactImageLoader.lookupContactDrawable(this.adapter.recordings.get(this.holder.getAdapterPosition()).getPhoneNumber()));
  }

  final RecordingsAdapter adapter;
  
  final RecordingsAdapter.RecordingViewHolder holder;
}
