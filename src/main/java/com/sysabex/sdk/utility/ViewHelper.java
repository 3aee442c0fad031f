package com.sysabex.sdk.utility;

import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Finds the decor views of the process's windows (activities, dialogs, toasts), oldest first, so
 * the last one is the top window. The platform keeps them in a hidden list, read by reflection:
 * WindowManagerGlobal from API 17, WindowManagerImpl before.
 */
public final class ViewHelper {

	/**
	 * Returns null when the list can't be read.
	 */
	@SuppressWarnings("unchecked")
	public View[] getWindowDecorViews() {
		try {
			Object manager;
			Class<?> managerClass;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				managerClass = Class.forName("android.view.WindowManagerGlobal");
				manager = managerClass.getMethod("getInstance").invoke(null);
			} else {
				managerClass = Class.forName("android.view.WindowManagerImpl");
				manager = managerClass.getMethod("getDefault").invoke(null);
			}
			Field field = managerClass.getDeclaredField("mViews");
			field.setAccessible(true);
			Object views = field.get(manager);

			if (views instanceof List)
				return ((List<View>) views).toArray(new View[0]);
			if (views instanceof View[])
				return ((View[]) views).clone();
		} catch (Exception e) {
		}
		return null;
	}
}
