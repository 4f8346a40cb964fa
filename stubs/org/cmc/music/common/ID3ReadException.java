/*
 * Stand-in for the MyID3 library's read error (no registry serves that library): a tag that
 * cannot be read.
 */
package org.cmc.music.common;

public class ID3ReadException extends Exception {
	private static final long serialVersionUID = 1L;

	public ID3ReadException(String message, Throwable cause) {
		super(message, cause);
	}
}
