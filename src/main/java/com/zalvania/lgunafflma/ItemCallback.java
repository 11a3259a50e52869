/*
 * Passes the results of a stream lookup for one AudioItem to Audio271176: track info goes to
 * showTrackInfo together with that item, and error HTML is kept in lastHtml.
 */
package com.zalvania.lgunafflma;

final class ItemCallback implements StreamInfoTask.TrackCallback {
    final Audio271176 audio;
    final AudioItem item;
    ItemCallback(Audio271176 addTrackActivity, AudioItem item)
    {
       audio = addTrackActivity;
       this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) 
    {
       audio.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(final String html, int errorCode)
    {
       // Only error codes -3 and -1 store the HTML; any other code is ignored.
       switch(errorCode) 
       {
          case -3:
          case -1:
             audio.lastHtml = html;
             break;
       }
    }
 }

/* vim: set sw=3 ai expandtab: */
