/*
 * Asks the media scanner to scan one file, in three asynchronous steps. The constructor connects,
 * the connected callback starts the scan, and the completion callback sets a flag, passes the
 * resulting URI to the optional listener and disconnects. A null or empty mime type stops the
 * constructor before it connects, so nothing is scanned and isScanCompleted stays false.
 */
package org.taltalix.ro.taglib;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient
{
	private MediaScannerConnection mConnection; 
	private String mPath;
	private String mMimeType;
	
	/**
	 * Set only in onScanCompleted, so callers can poll isScanCompleted.
	 */
	private boolean mScanCompleted = false;
	private ScanCompletedListener mListener;
	
	public interface ScanCompletedListener
	{
		public void onComplete(Uri uri);
	}
	
	public MediaScannerNotifier(Context context, String path, String mimeType)
	{
		this(context, path, mimeType, null);
	}
	
	public MediaScannerNotifier(Context context, String path, String mimeType, ScanCompletedListener listener)
	{	
		if(mimeType == null)
			return;
		if("".equals(mimeType))
			return;
		
		mPath = path;
		mMimeType = mimeType;
		mListener = listener;
		mConnection = new MediaScannerConnection(context, this);
		mConnection.connect();
    }

	public void onMediaScannerConnected()
	{
		// The scan can only start once the connection is up, which is why it runs here rather than
		// in the constructor.
		mConnection.scanFile(mPath, mMimeType);
	}

	public boolean isScanCompleted()
	{
		return mScanCompleted;
	}
	
	public void onScanCompleted(String path, Uri uri)
	{
		mScanCompleted = true;
		if(mListener != null)
			mListener.onComplete(uri);
		mConnection.disconnect();
	}
}
