/*
 * Callback that delivers a finished task's result as an untyped object.
 */
package com.minozo.interfaces;

public interface TaskListener
{
	public void onFinish(Object result);
}
