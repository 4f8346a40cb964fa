/*
 * Holds editable tag values for one MP3 file. They can be set directly or read from a MyID3
 * MusicMetadataSet, with missing strings read as "" and missing numbers as 0. writeToFile copies
 * the fields back into that set's metadata and rewrites the file through MyID3, so it needs an
 * object built by the MusicMetadataSet constructor; otherwise meta is null. The String setters
 * turn blank input into null, and the track getters show 0 as "".
 */
package org.taltalix.ro.taglib;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MP3Information
{
	private String path;
	private String title; 
	private String artist; 
	private String album; 
	private String composer; 
	private String comment; 
	private boolean vbr; 
	private int bitrate; 
	private int duration; 
	private int nowtrack; 
	private int totaltrack; 
	/**
	 * Records whether the tag carried a song title, since title is set to "" when it did not.
	 */
	private boolean hasTitle;
	private String thumb;
	private int rating;
	
	/**
	 * Kept from the reading constructor so writeToFile can update the same set; it is null for
	 * objects built by the other constructors.
	 */
	private MusicMetadataSet src_set;
	private IMusicMetadata meta;
	
	public MP3Information()
	{

	}
	
	public MP3Information(String path, String title, String artist, String album, String composer,
			String comment, boolean vbr, int bitrate, int duration, int nowtrack, 
			int totaltrack, boolean hasTitle, String thumb, int rating)
	{
		this.path = path;
		this.title = title; 
		this.artist = artist; 
		this.album = album; 
		this.composer = composer; 
		this.comment = comment; 
		this.vbr = vbr; 
		this.bitrate = bitrate; 
		this.duration = duration; 
		this.nowtrack = nowtrack; 
		this.totaltrack = totaltrack;
		this.hasTitle = hasTitle;
		this.thumb = thumb;
		this.rating = rating;
	}
	
	public MP3Information(MusicMetadataSet src_set, String filepath)
	{
		this.src_set = src_set;
		this.meta = src_set.getSimplified();

		this.path = filepath;
		
		if(meta.getSongTitle() == null)
		{
			hasTitle = false;
			
			title = "";
		}
		else
		{
			hasTitle = true;
			
			title = meta.getSongTitle();
		}
			
		artist=meta.getArtist() == null ? "" : meta.getArtist(); 
		album=meta.getAlbum() == null ? "" : meta.getAlbum(); 
		composer=meta.getComposer() == null ? "" : meta.getComposer();
		
		// Each comment is followed by a newline; for example, ["a", "b"] becomes "a\nb\n".
		// writeToFile trims the trailing newline away.
		if(meta.getComments().size()>0)
		{
			comment="";
			for(String c : meta.getComments())
				comment += c+"\n";
		}
		else
		{
			comment="";
		}
		
		// Bitrate and VBR are fixed here, not read from the file.
		bitrate=128; 
		vbr=false;  
		
		if(meta.getDurationSeconds() == null)
		{
			// Estimates seconds from the file size with integer division, adding 6 because vbr is
			// false. For example, 4,096,000 bytes / 128 / 128 = 250, plus 6 gives 256.
			duration=(int)(new File(path).length()/128/bitrate+(vbr? 0: 6));
		}
		else
		{
			duration = meta.getDurationSeconds().intValue();
		}
			
		// A missing track number or track count becomes 0.
		nowtrack = meta.getTrackNumberNumeric() == null ? 0 : meta.getTrackNumberNumeric().intValue(); 
		
		totaltrack = meta.getTrackCount() == null ? 0 : meta.getTrackCount().intValue(); 

	}
	
	/**
	 * Returns false when the tag could not be written to the file.
	 */
	public boolean writeToFile(){
		meta.setSongTitle(title); 
		meta.setArtist(artist); 
		meta.setAlbum(album); 
		meta.setComposer(composer); 
		meta.setTrackNumberNumeric(nowtrack); 
		meta.setTrackCount(totaltrack);
		
		// All stored comments are replaced by one trimmed entry.
		Vector<String> cc = new Vector<String>();
		
		cc.add(comment == null ? "" : comment.trim());
		
		meta.setComments(cc);
		
		try {
			File src = new File(path);
			MyID3 my = new MyID3();
			// Rewrites the source file in place with the updated metadata. Any encoding, write or
			// I/O exception is printed and gives false.
			my.update(src,src_set, meta);
			return true;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (ID3WriteException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean hasTitle()
	{
		return hasTitle;
	}
	
	public String getShortFilename()
	{
		String ret = new File(path).getName();
		// Strips only the last extension; for example, "song.live.mp3" gives "song.live", and a
		// name without a dot is returned whole.
		ret = ret.substring(0, ret.lastIndexOf('.') >= 0 ? ret.lastIndexOf('.') : ret.length());
		return ret;
	}
	
	public String getPath()
	{
		return path;
	}
	public void setPath(String path)
	{
		this.path=path;
	}
	
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		// Blank or whitespace-only input is stored as null, which writeToFile passes to the
		// metadata. A null argument throws from trim.
		this.title=title.trim().equals("") ? null : title;
	}
	
	public String getArtist()
	{
		return artist;
	}
	public void setArtist(String artist)
	{
		this.artist=artist.trim().equals("") ? null : artist;
	}
	
	public String getAlbum()
	{
		return album;
	}
	public void setAlbum(String album)
	{
		this.album=album.trim().equals("") ? null : album;
	}
	
	public String getComposer()
	{
		return composer;
	}
	public void setComposer(String composer)
	{
		this.composer=composer.trim().equals("") ? null : composer;
	}
	
	public String getComment()
	{
		return comment;
	}
	public void setComment(String comment)
	{
		this.comment=comment.trim().equals("") ? null : comment;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	public void setBitrate(int bitrate)
	{
		this.bitrate=bitrate;
	}
	
	public boolean isVBR() 
	{
		return vbr;
	}
	
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration=duration;
	}
	
	public String getNowtrack()
	{
		return nowtrack == 0 ? "" : String.valueOf(nowtrack);
	}
	public void setNowtrack(String nowtrack)
	{
		// Empty or non-numeric input keeps the previous value; for example, "7" sets 7, while
		// "7/12" is ignored.
		if(nowtrack.length()>0)
		{
			try
			{
				this.nowtrack=Integer.parseInt(nowtrack);
			}
			catch (NumberFormatException ne)
			{
			}
		}
	}
	
	public String getTotaltrack()
	{
		return totaltrack == 0 ? "" : String.valueOf(totaltrack);
	}
	public void setTotaltrack(String totaltrack)
	{
		if(totaltrack.length()>0)
		{
			try
			{
				this.totaltrack=Integer.parseInt(totaltrack);
			}
			catch (NumberFormatException ne)
			{
			}
		}
	}
	
	public String getThumb()
	{
		return thumb;
	}
	
	public void setThumb(String t)
	{
		thumb = t;
	}
	
	public int getRating()
	{
		return rating;
	}
	
	public void setRating(int r)
	{
		rating = r;
	}
}
