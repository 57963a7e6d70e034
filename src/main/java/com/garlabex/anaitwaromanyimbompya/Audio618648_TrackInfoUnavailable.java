/*
 * Runnable that removes dialog 3 and tells the user in a long toast that the track info could not
 * be got.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.widget.Toast;

final class Audio618648_TrackInfoUnavailable
  implements Runnable
{
  final Audio618648 activity;

  Audio618648_TrackInfoUnavailable(Audio618648 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Toast.makeText needs a thread with a Looper, so this must run on the main thread.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
