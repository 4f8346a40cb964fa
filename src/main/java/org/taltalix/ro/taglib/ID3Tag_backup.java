/*
 * Holds tag fields for one file path as raw byte arrays, plus duration as a plain string.
 * Byte-array setters store data as given, String setters encode it, and the getters decode with
 * whatever encoding is current at read time.
 */
package org.taltalix.ro.taglib;

/**
 * The String setters encode, and the getters decode, with the encoding field, which is
 * "Unicode" unless setEncoding changes it.
 */
public class ID3Tag_backup
{
	private String path="";
	
	private byte[] title;
	private byte[] artist;
	private byte[] album;
	private byte[] comment;
	private String duration;
	private byte[] track;
	
	private String encoding="Unicode";
	
	public ID3Tag_backup(String path)
	{
		this.path = path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setTitle(String str)
	{
		// A null string or a failed encoding leaves the field unchanged; the failure is only
		// printed.
		if(str!=null)
			try { title = str.getBytes(encoding);}
			catch (Exception ex) {ex.printStackTrace();}
	}
	
	public void setTitle(byte[] bt)
	{
		// Stored without conversion, so these bytes must be in the current encoding for getTitle
		// to decode them correctly.
		title=bt;
	}
	
	public void setArtist(byte[] bt)
	{
		artist=bt;
	}
	
	public void setAlbum(byte[] bt)
	{
		album=bt;
	}
	
	public void setComment(byte[] bt)
	{
		comment=bt;
	}
	
	public void setTrack(byte[] bt)
	{
		track=bt;
	}
	
	public void setArtist(String str)
	{
		if(str!=null)
			try { artist = str.getBytes(encoding);}
			catch (Exception ex) {ex.printStackTrace();}
	}
	
	public void setAlbum(String str)
	{
		if(str!=null)
			try { album = str.getBytes(encoding);}
			catch (Exception ex) {ex.printStackTrace();}
	}

	public void setComment(String str)
	{
		if(str!=null)
			try { comment = str.getBytes(encoding);}
			catch (Exception ex) {ex.printStackTrace();}
	}
	
	public void setDuration(String str)
	{
		duration = str;
	}
	
	public void setTrack(String str)
	{
		if(str!=null)
			try { track = str.getBytes(encoding);}
			catch (Exception ex) {ex.printStackTrace();}
	}
	
	public String getPath()
	{
		return this.path;
	}
	
	public String getTitle()
	{
		String str;
		if(title==null)
			str = path.substring(path.lastIndexOf('/')+1);
		else{
			try { str =  new String(title,encoding);}
			catch (Exception ex) {ex.printStackTrace();str = "";}
		}
		return str;
	}
	
	public String getArtist()
	{
		String str;
		if(artist==null)
			str = "";
		else{
			try { str =  new String(artist,encoding);}
			catch (Exception ex) {ex.printStackTrace();str = "";}
		}
		return str;
	}
	
	public String getAlbum()
	{
		String str;
		if(album==null)
			str = "";
		else{
			try { str =  new String(album,encoding);}
			catch (Exception ex) {ex.printStackTrace();str = "";}
		}
		return str;
	}
	
	public String getComment()
	{
		String str;
		if(comment==null)
			str = "";
		else{
			try { str =  new String(comment,encoding);}
			catch (Exception ex) {ex.printStackTrace();str = "";}
		}
		return str;
	}
	
	public String getDuration()
	{
		return duration;
	}
	
	public String getTrack()
	{
		String str;
		// There is no null check here: a null track makes the String constructor throw, and the
		// catch turns that into "".
		try { str =  new String(track,encoding);}
		catch (Exception ex) {ex.printStackTrace();str = "";}
		return str;
	}
	
	public void setEncoding(String encode)
	{
		// Changes how bytes already stored are decoded; it does not re-encode them.
		encoding = encode;
	}
	
	public String getEncoding()
	{
		return encoding;
	}
}
