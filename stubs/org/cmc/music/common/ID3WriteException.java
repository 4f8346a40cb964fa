/*
 * Stand-in for the MyID3 library's write error (no registry serves that library): a tag that
 * cannot be written.
 */
package org.cmc.music.common;

public class ID3WriteException extends Exception {
	private static final long serialVersionUID = 1L;

	public ID3WriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
