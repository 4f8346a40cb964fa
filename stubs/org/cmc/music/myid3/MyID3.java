/*
 * Stand-in for the MyID3 library (no registry serves it): reads and writes an MP3's ID3 tag
 * through mp3agic.
 */
package org.cmc.music.myid3;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v22Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

public class MyID3 {

	/**
	 * The tag of any MP3, tagged or not (an untagged file gives empty fields); null when the
	 * file is not MP3.
	 */
	public MusicMetadataSet read(File file) throws IOException, ID3ReadException {
		Mp3File mp3;
		try {
			mp3 = new Mp3File(file);
		} catch (InvalidDataException e) {
			return null;
		} catch (UnsupportedTagException e) {
			throw new ID3ReadException(file.getPath(), e);
		}
		MusicMetadataSet set = new MusicMetadataSet();
		IMusicMetadata meta = set.getSimplified();
		// an ID3v2 tag is also an ID3v1 one, with the composer besides
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		String track = null;
		if (tag != null) {
			meta.setSongTitle(tag.getTitle());
			meta.setArtist(tag.getArtist());
			meta.setAlbum(tag.getAlbum());
			if (tag instanceof ID3v2)
				meta.setComposer(((ID3v2) tag).getComposer());
			if (tag.getComment() != null)
				meta.getComments().add(tag.getComment());
			track = tag.getTrack();
		}
		// "3/12" is track 3 of 12
		if (track != null && track.length() > 0) {
			String[] parts = track.split("/");
			meta.setTrackNumberNumeric(parseNumber(parts[0]));
			if (parts.length > 1)
				meta.setTrackCount(parseNumber(parts[1]));
		}
		((MusicMetadataSet.Simplified) meta).setDurationSeconds(mp3.getLengthInSeconds());
		return set;
	}

	private static Integer parseNumber(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Writes the values into the file's ID3v2 tag; null values clear their field.
	 */
	public void update(File file, MusicMetadataSet set, IMusicMetadata values) throws IOException, ID3WriteException {
		try {
			Mp3File mp3 = new Mp3File(file);
			ID3v2 tag = mp3.hasId3v2Tag() && !(mp3.getId3v2Tag() instanceof ID3v22Tag) ? mp3.getId3v2Tag() : new ID3v24Tag();
			if (clear(tag, AbstractID3v2Tag.ID_TITLE, values.getSongTitle()))
				tag.setTitle(values.getSongTitle());
			if (clear(tag, AbstractID3v2Tag.ID_ARTIST, values.getArtist()))
				tag.setArtist(values.getArtist());
			if (clear(tag, AbstractID3v2Tag.ID_ALBUM, values.getAlbum()))
				tag.setAlbum(values.getAlbum());
			if (clear(tag, AbstractID3v2Tag.ID_COMPOSER, values.getComposer()))
				tag.setComposer(values.getComposer());
			Number track = values.getTrackNumberNumeric(), count = values.getTrackCount();
			String trackText = track == null || track.intValue() == 0 ? null : String.valueOf(track);
			if (trackText != null && count != null && count.intValue() > 0)
				trackText += "/" + count;
			if (clear(tag, AbstractID3v2Tag.ID_TRACK, trackText))
				tag.setTrack(trackText);
			List<String> comments = values.getComments();
			String comment = comments == null || comments.isEmpty() ? null : comments.get(0);
			if (clear(tag, AbstractID3v2Tag.ID_COMMENT, comment))
				tag.setComment(comment);
			mp3.setId3v2Tag(tag);
			File temp = new File(file.getPath() + ".tmp");
			mp3.save(temp.getPath());
			if (!temp.renameTo(file))
				throw new IOException("can't replace " + file);
		} catch (InvalidDataException e) {
			throw new ID3WriteException(file.getPath(), e);
		} catch (UnsupportedTagException e) {
			throw new ID3WriteException(file.getPath(), e);
		} catch (NotSupportedException e) {
			throw new ID3WriteException(file.getPath(), e);
		}
	}

	/**
	 * Removes the field and tells whether the value is there to be written.
	 */
	private static boolean clear(ID3v2 tag, String id, String value) {
		tag.clearFrameSet(id);
		return value != null && value.length() > 0;
	}
}
