/*
 * Receives the details read for one item and copies them, together with the item's own title and
 * description, into the activity's track info fields before showing dialog 2.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * Fills the activity's track info fields for one item, then prepares and shows dialog 2.
 */
final class Audio618648_TrackDetailsListener
  implements TrackDetailsListener
{
  final Audio618648 activity;
  final AudioItem item;

  Audio618648_TrackDetailsListener(Audio618648 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.activity.removeDialog(3);
    this.activity.dismissLoadingState();
    this.activity.trackInfoTitle = this.item.title;
    // Null details leave artist, album and year empty rather than null. The title and description
    // always come from the item.
    if (details != null)
    {
      // The values are copied as they are, so a null artist, album or year inside non-null details
      // stays null.
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared for every item here, with or without details.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // updateTrackInfoFields runs only after every field has been assigned.
    this.activity.updateTrackInfoFields();
    this.activity.showingTrackInfo = true;
    // Here the dialog is prepared only after the fields are filled and showingTrackInfo is set.
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
