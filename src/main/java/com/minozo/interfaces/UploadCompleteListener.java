/*
 * Callback with no arguments, signalled when an upload has completed.
 */
package com.minozo.interfaces;

public interface UploadCompleteListener
{
	public void onComplete();
}
