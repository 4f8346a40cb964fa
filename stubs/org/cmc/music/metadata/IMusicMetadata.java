/*
 * Stand-in for the MyID3 library's simplified tag view (no registry serves that library): the
 * fields this app reads and writes. Missing fields are null.
 */
package org.cmc.music.metadata;

import java.util.List;
import java.util.Vector;

public interface IMusicMetadata {
	String getSongTitle();

	void setSongTitle(String title);

	String getArtist();

	void setArtist(String artist);

	String getAlbum();

	void setAlbum(String album);

	String getComposer();

	void setComposer(String composer);

	List<String> getComments();

	void setComments(Vector<String> comments);

	Number getDurationSeconds();

	Number getTrackNumberNumeric();

	void setTrackNumberNumeric(Number track);

	Number getTrackCount();

	void setTrackCount(Number count);
}
