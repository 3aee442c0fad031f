/*
 * Callback pair that reports a permission request's results, or a revocation.
 */
package com.minozo.interfaces;

public interface MarshmallowPermissionCallback
{
	public void permissionGranted(int permissionType, String[] permissions, int[] grantResults);
	public void permissionRevoked();
}
