/*
 * Runnable that removes the getting-track-info dialog and tells the user in a long toast that the
 * track info could not be got.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.widget.Toast;

final class Audio618649_TrackInfoUnavailable
  implements Runnable
{
  final Audio618649 activity;

  Audio618649_TrackInfoUnavailable(Audio618649 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio618649.DIALOG_GETTING_TRACK_INFO);
    // Toast.makeText needs a thread with a Looper, so this must run on the main thread.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
