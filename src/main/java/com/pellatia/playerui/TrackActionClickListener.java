/*
 * On a click, passes the current track id from the shared trackInfo to FavoriteMenu and asks it to
 * show that track's details.
 */
package com.pellatia.playerui;

import android.view.View;

import com.pellatia.utils.FavoriteMenu;

final class TrackActionClickListener
  implements View.OnClickListener
{
  private AudioMediaPlayer ui;

  TrackActionClickListener(AudioMediaPlayer audioMediaPlayer)
  {
    this.ui = audioMediaPlayer;
  }

  @Override
  public final void onClick(View view)
  {
    FavoriteMenu.setCurrentTrackId(AudioMediaPlayer.trackInfo.m_iTrackId);
    FavoriteMenu.showCurrentTrackDetails();
  }
}
