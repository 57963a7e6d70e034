/*
 * Ties a track info request to the item it was made for, so the result reaches showTrackInfo
 * together with that item.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * Track info callback bound to one item. Results are passed to the activity's showTrackInfo.
 */
final class Audio618648_TrackInfoCallback
  implements TrackInfoTask.Callback
{
  final Audio618648 activity;
  final AudioItem item;

  Audio618648_TrackInfoCallback(Audio618648 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfoResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response in lastBadHtml. Other errors are dropped.
    if ((code == -3) || (code == -1)) {
      // A later error with either code replaces the stored response; nothing here clears it.
      this.activity.lastBadHtml = response;
    }
  }
}
