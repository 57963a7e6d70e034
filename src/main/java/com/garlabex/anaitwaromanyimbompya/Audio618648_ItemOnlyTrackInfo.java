/*
 * Runnable that shows the track info dialog for an item whose details were not read, filling the
 * activity's fields from the item alone.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * Shows track info using only the item's title and description, with the other fields cleared.
 * Dialog 3 and the loading state are removed first.
 */
final class Audio618648_ItemOnlyTrackInfo
  implements Runnable
{
  final Audio618648 activity;
  final AudioItem item;

  Audio618648_ItemOnlyTrackInfo(Audio618648 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.dismissLoadingState();
    this.activity.prepareTrackInfoDialog();
    // All fields are set before updateTrackInfoFields, and showingTrackInfo before showDialog(2),
    // so the fields already hold this item's text when dialog 2 is shown.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
