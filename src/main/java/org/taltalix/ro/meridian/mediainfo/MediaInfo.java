package org.taltalix.ro.meridian.mediainfo;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.util.HashMap;

import org.taltalix.ro.common.Tools;
import org.taltalix.ro.lp4parser.LightMP4Parser;
import org.taltalix.ro.lp4parser.MP4Information;
import org.taltalix.ro.meridian.Utils;
import org.taltalix.ro.meridian.database.MimeCursor;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;

public class MediaInfo implements Comparable<MediaInfo>{

	/**
	 * Display fields
	 */
    public String title = "";	// filename / video title
 	public String duration = "";// "1:00:00"
 	public String bitrate = "";	// 1234kbps / filetype
 	public String info = "";	// readable codec / resolution and file size
 	public String playable = "";	// use color to to judge
 	public String path = "";
 	
 	/**
 	 * hidden fields
 	 */
 	public int titlecolor = Color.WHITE;
 	public int rating = 0;
 	
	public MediaInfo(){}
 	
	/*
	 * Fills the fields according to the kind of entry: directory, video,
	 * image, other file, URL or deleted file.
	 */
	public MediaInfo(String filepath, String mime){
		File file = new File(filepath);
		path = filepath;
		
		// Directories are checked first, and video and image by mime before isFile, so a missing
		// video still reaches setMP4, which marks it deleted. URLs are only tried once the path is
		// not an existing file.
		if( file.isDirectory() ){
			setDir(file);
		}else if( Utils.isVideoMime(mime) ){
			setMP4(file);
		}else if( Utils.isImageMime(mime) ){
			setImage(file);
		}else if(file.isFile()){
			setOthers(file);
		}else if(filepath.startsWith("http:") || filepath.startsWith("rtsp:")){
			setURL(filepath);
		}else{
			// Deleted
			title = file.getName();
			// "Deleted" is a prefix that PlayableJudge.getColor shows in magenta.
			playable = "Deleted";
		}
	}
	
	/**
	 * Looks up the mime type and, for audio, the tag; opens the databases.
	 * @param ctx 
	 * @param filepath
	 * @return
	 */
	public static MediaInfo makeInfo_openDB(Context ctx, String filepath){
		// Audio entries take all their fields from the tag, and the tag cursor is closed once the
		// info is built.
		String mime = MimeCursor.getSingleMime(ctx, filepath);
		MediaInfo ret;
		if( Utils.isAudioMime(mime) ){
			AudioTagCursor tag = AudioTagManager.getSingleTag_openDB(ctx, filepath);
			ret = tag.makeMediaInfo_openExtraDB();
			tag.close();
		}else{
			ret = new MediaInfo(filepath, mime);
		}
		return ret;
	}
	
	public static MediaInfo makeNonAudioInfo_noOpenDB(Context ctx, String filepath, String mime){
		return new MediaInfo(filepath, mime);
	}
	
	/**
	 * Builds the info of an audio entry from its tag.
	 * @param tag
	 * @return
	 */
	public static MediaInfo makeAudioInfo(AudioTagCursor tag){
		MediaInfo mi = new MediaInfo();
		mi.setAudio(tag);
		return mi;
	}
	
	/**
	 * File.isDirectory()==true
	 */
	private void setDir(File file){                    
		title = file.getName();
		duration = "<DIR>";
    	titlecolor = Color.rgb(240, 200, 200);
	}
	
	private void setAudio(AudioTagCursor tag){
		path = tag.getPath();
		title = tag.getTitle();
 		titlecolor = Color.CYAN;
 		info = tag.getArtist();
 		playable = tag.getAlbum();
 		// Track and composer are appended only when present, e.g. "Album - Track 3 - Composer".
 		if(tag.getTrack()>0) playable += " - Track "+tag.getTrack();
 		String composer = tag.getComposer();
 		if(composer.length()>0) playable += " - "+ composer;
 		
 		int mseconds = (int)tag.getDuration();
 		duration = (mseconds>0)? Tools.MSecToMMMSS(mseconds) : "";
 		
 		// "audio/mpeg" gives "mp3", "audio/ogg" gives "ogg", and a mime with no slash is shown
 		// whole.
 		String[] mime = tag.getMime().split("/");
 		bitrate = mime.length==1?
 				mime[0]:
 				mime[1].equals("mpeg")? "mp3" : mime[1];
 		
 		rating = tag.getRating();
	}
	
	/**
	 * Only detects MP4.
	 */
	private void setMP4(File file){
 		if(!file.exists()){
 			// Deleted
 			title = file.getName();
 			playable = "Deleted";
 		}else{
	    	MP4Information mp4info = LightMP4Parser.parse(file.getPath());
	    	
	    	String filename = file.getName();
	    	// A name with no dot is kept whole.
	    	filename = filename.substring(0, filename.lastIndexOf('.') >= 0 ? filename.lastIndexOf('.') : filename.length());
	    	
	    	title = filename;
	    	
	    	// mp4info.duration is in seconds and is scaled to milliseconds for formatting.
	    	duration = Tools.MSecToHMMSS(mp4info.duration*1000);
	    	
	    	// The guard avoids dividing by zero. 90,000,000 bytes over 600 s gives 720,000,000 /
	    	// 600 / 1000 = 1200kbps, using integer division.
	    	if(mp4info.duration > 0)
	    		bitrate = file.length()*8 / mp4info.duration / 1000 +"kbps";
	    	
	    	String filesize = Utils.parseFilesize(file.length());
	    	info = mp4info.codec_v +"/"+ mp4info.codec_a +" codec, "+ 
	    			mp4info.width  +"x"+ mp4info.height  +" "+ filesize;
	    	
	    	playable = PlayableJudge.judgeMP4(file.getPath(), mp4info);
	    	titlecolor = Color.rgb(255, 175, 220);
 		}	
	}
	
	private void setImage(File file){
		String filename = file.getName();
		duration = Utils.parseFilesize(file.length());
		info = "Image File";
		titlecolor = Color.rgb(50, 150, 80);
		// Using > 0 keeps a name like ".png" whole as the title, with no type.
		if(filename.lastIndexOf('.')>0){
			title = filename.substring(0, filename.lastIndexOf('.'));
			String filetype = filename.substring(filename.lastIndexOf('.')+1);
			bitrate = filetype;
		}else
			title = filename;
	}
	
	/**
	 * Any other file; the playable text depends on the extension.
	 */
	private void setOthers(File file){ 
		String filename = file.getName();
		String filetype = "";
		title = filename;
		duration = Utils.parseFilesize(file.length());
		if(filename.lastIndexOf('.')>0){
			title = filename.substring(0, filename.lastIndexOf('.'));
			filetype = filename.substring(filename.lastIndexOf('.')+1);
			bitrate = filetype;
		}else
			title = filename;
		
		HashMap<String,String> hash = new HashMap<String,String>();
		hash.put("WMA", 	"Warning - WMA is supported only up to 8");
		hash.put("WMV", 	"Warning - WMV is supported only up to 8");
		hash.put("MOV",		"Video Only");
		hash.put("MP3",		"Refresh to scan media") ;
		
		// The lookup ignores case because of toUpperCase, so "mp3" matches "MP3". An empty or
		// unlisted type gets the Unplayable text.
		playable = (hash.get(filetype.toUpperCase())==null)?
			"Unplayable - If it's video, check MEMU->FAQ":
			hash.get(filetype.toUpperCase());
	}
	
	private void setURL(String url){
		title = url;
		bitrate = "URL";
	}
    
	/**
	 * As defined of MediaInfoAdapter.getCursor()
	 * @param id
	 * @return
	 */
	public String[] getRow(int id){
        // The order must match the cols array in MediaInfoAdapter.getCursor.
        return new String[]{
        		String.valueOf(id),
	        	title,			// filename / video title
	    		duration,		// "1h:00:00"
	    		bitrate,		// 1234kbps / filetype
	    		info,			// readable codec / resolution and file size
	    		playable,		// use color to to judge
	    		String.valueOf(titlecolor),
	    		String.valueOf(rating),
	    		path
	    		};
	}
    
    @Override
    public int compareTo(MediaInfo another){
    	// Sorting by title ignores case.
    	return (title.toLowerCase()).compareTo(another.title.toLowerCase());
    }
 }
