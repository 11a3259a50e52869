package com.zalvania.lgunafflma;

/**
 * Fills the track info with the item's title and description,
 * clears the other fields and shows the track info dialog.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio271183 owner;
    final AudioItem item;
    @SuppressWarnings("hiding")
    ShowTrackInfoTask(Audio271183 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audio271183.access$5300(this.owner);
        Audio271183.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Every field is overwritten, even with an empty string, so nothing from a previously
        // shown track stays in the dialog.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio271183.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
