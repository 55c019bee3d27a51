/*
 * Mutable holder for a playlist name, a track id and an index number; the ids start at -1 and the
 * name at null until they are set.
 */
package com.pellatia.utils;

public final class PlaybackPosition {
	private String playlistName = null;
	private int trackId = -1, indexNo = -1;
	
	public final String getPlaylistName() {
		return playlistName;
	}
	public final void setTrackId(int trackId) {
		this.trackId = trackId;
	}
	public final void setPlaylistName(String playlistName) {
		this.playlistName = playlistName;
	}
	public final int getTrackId() {
		return trackId;
	}
	public final void setIndexNo(int indexNo) {
		this.indexNo = indexNo;
	}
	public final int getIndexNo() {
		return indexNo;
	}
}
