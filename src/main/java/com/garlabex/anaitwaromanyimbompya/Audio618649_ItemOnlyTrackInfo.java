/*
 * Runnable that shows the track info dialog for an item whose details were not read, filling the
 * activity's fields from the item alone rather than from its tags.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * Shows track info using only the item's title and description, with the other fields cleared.
 * The getting-track-info dialog and the loading state are removed first.
 */
final class Audio618649_ItemOnlyTrackInfo
  implements Runnable
{
  final Audio618649 activity;
  final AudioItem item;

  Audio618649_ItemOnlyTrackInfo(Audio618649 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio618649.DIALOG_GETTING_TRACK_INFO);
    this.activity.dismissLoadingState();
    this.activity.prepareTrackInfoDialog();
    // All fields are set before updateTrackInfoFields, and showingTrackInfo before the dialog is
    // shown, so the fields already hold this item's text when DIALOG_TRACK_INFO opens.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio618649.DIALOG_TRACK_INFO);
  }
}
