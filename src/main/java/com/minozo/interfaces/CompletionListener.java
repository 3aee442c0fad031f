/*
 * Callback that receives a result object plus a request code identifying it.
 */
package com.minozo.interfaces;

public interface CompletionListener
{
	public void onComplete(Object object, int requestCode);
}
