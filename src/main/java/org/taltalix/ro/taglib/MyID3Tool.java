/*
 * Reads ID3 metadata from an MP3 file path with the MyID3 library and returns it either as an
 * MP3Information or as an ID3Tag_backup holding title, artist and album. Read errors are printed
 * and swallowed, so callers get null or a partly filled result instead of an exception.
 */
package org.taltalix.ro.taglib;

import java.io.File;
import java.io.IOException;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MyID3Tool {
	
	/**
	 * Returns null when no tag is found or reading fails.
	 */
	public static MP3Information readTag(String filepath) {
		MyID3 my = new MyID3();
		try {
			File file = new File(filepath);
			MusicMetadataSet src_set = null;
			if ( (src_set = my.read(file)) != null) 
				return new MP3Information(src_set, filepath);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ID3ReadException e) {
			e.printStackTrace();
		}
			
		return null;
	}
	
	public ID3Tag_backup parse(String filepath) {
		ID3Tag_backup ret = new ID3Tag_backup(filepath);
		MyID3 my = new MyID3();
		try {
			File file = new File(filepath);
			MusicMetadataSet src_set = null;
			if ( (src_set = my.read(file)) == null) {
				// With no tag, the bare file name serves as the title.
				ret.setTitle(file.getName());
			} else {
				IMusicMetadata metadata = src_set.getSimplified();
				ret.setTitle(metadata.getSongTitle());
				ret.setArtist(metadata.getArtist());
				ret.setAlbum(metadata.getAlbum());
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ID3ReadException e) {
			e.printStackTrace();
		}
			
		return ret;
	}
	
	/**
	 * Writes a value from 0 to 255 as two uppercase hex digits, e.g. 171 gives high 10 ('A') and
	 * low 11 ('B'), so "AB".
	 */
	String d2h(int dex) {
		int high = dex / 16, low = dex % 16;
		char chigh, clow;
		if ((high) > 9) chigh = (char) (high + 65 - 10);
		else chigh = (char) (high + 48);
		if ((low) > 9) clow = (char) (low + 65 - 10);
		else clow = (char) (low + 48);
		return new String(new char[] {chigh, clow});
	}
}
