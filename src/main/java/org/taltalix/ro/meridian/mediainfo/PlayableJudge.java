/*
 * judgeMP4 turns parsed MP4 codec, size and bitrate data into a status text, and getColor maps the
 * start of such a text to a display colour, so the two must agree on prefixes.
 */
package org.taltalix.ro.meridian.mediainfo;

import android.graphics.Color;

import org.taltalix.ro.lp4parser.MP4Information;

public class PlayableJudge {
	public static String judgeMP4(String filepath, MP4Information mp4info){
		if(mp4info.codec_v.equals("mp4v") || mp4info.codec_v.equals("s263")){
			// A bitrate of exactly 700 still counts as plain "Playable".
			if(mp4info.bitrate > 700)
				return "Warning - High bitrate may cause lag or crash";
			else
				return "Playable";
		}else if(mp4info.codec_v.equals("avc1")){
			// For example, 480x272 is "Playable", 320x240 gets the caveat, and 640x360 fails on
			// width.
			if(mp4info.width<=480 && mp4info.height<=360){
				if(mp4info.width   == 320 || mp4info.height   == 240)
					return "Playable - Some 4:3 320x240 don't play";
				else
					return "Playable";
			}else{
				return "Unplayable - Too big screen size";
			}
		}else if(mp4info.codec_v.equals("") &&
			   (mp4info.codec_a.equals("mp4a") || mp4info.codec_a.equals("samr"))){
			return "Audio Only";
		}else{
			return "Unknown";
		}
	}
	
	public static int getColor(String playableString){
		// The checks use prefixes, so "Playable - Some 4:3..." is green; texts with no listed
		// prefix, such as "Refresh to scan media", are white.
		if(playableString.startsWith("Playable"))		return Color.GREEN;
		else if(playableString.startsWith("Unplayable"))	return Color.RED;
		else if(playableString.startsWith("Warning"))	return Color.YELLOW;
		else if(playableString.startsWith("Unknown"))	return Color.MAGENTA;
		else if(playableString.startsWith("Audio Only"))return Color.CYAN;
		else if(playableString.startsWith("Video Only"))return Color.GREEN;
		else if(playableString.startsWith("Deleted"))	return Color.MAGENTA;
		else return Color.WHITE;
	}
}
