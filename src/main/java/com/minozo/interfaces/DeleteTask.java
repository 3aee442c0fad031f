/*
 * Callback with one no-argument method that carries out a deletion.
 */
package com.minozo.interfaces;

public interface DeleteTask
{
	public void deleteTask();
}
