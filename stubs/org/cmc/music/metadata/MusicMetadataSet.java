/*
 * Stand-in for the MyID3 library's tag set (no registry serves that library): holds the
 * simplified view of one file's tag, filled by MyID3.read.
 */
package org.cmc.music.metadata;

import java.util.List;
import java.util.Vector;

public class MusicMetadataSet {
	private final Simplified mSimplified = new Simplified();

	public IMusicMetadata getSimplified() {
		return mSimplified;
	}

	public static class Simplified implements IMusicMetadata {
		String title, artist, album, composer;
		Vector<String> comments = new Vector<String>();
		Number duration, track, count;

		public String getSongTitle() { return title; }
		public void setSongTitle(String title) { this.title = title; }
		public String getArtist() { return artist; }
		public void setArtist(String artist) { this.artist = artist; }
		public String getAlbum() { return album; }
		public void setAlbum(String album) { this.album = album; }
		public String getComposer() { return composer; }
		public void setComposer(String composer) { this.composer = composer; }
		public List<String> getComments() { return comments; }
		public void setComments(Vector<String> comments) { this.comments = comments; }
		public Number getDurationSeconds() { return duration; }
		public void setDurationSeconds(Number duration) { this.duration = duration; }
		public Number getTrackNumberNumeric() { return track; }
		public void setTrackNumberNumeric(Number track) { this.track = track; }
		public Number getTrackCount() { return count; }
		public void setTrackCount(Number count) { this.count = count; }
	}
}
