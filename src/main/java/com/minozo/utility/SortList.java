package com.minozo.utility;

import com.minozo.vo.Barcode;

import java.util.Comparator;

/**
 * Orders barcodes by scan date ("yyyy-MM-dd HH:mm:ss", so text order is time order), then by row
 * id. new SortList(true) puts the newest first (the history list); new SortList(false) puts the
 * oldest first (the seals within one container, in scan order). Missing values sort first in
 * ascending order.
 */
public class SortList implements Comparator<Barcode> {

	private boolean newestFirst;

	public SortList(boolean newestFirst) {
		this.newestFirst = newestFirst;
	}

	@Override
	public int compare(Barcode lhs, Barcode rhs) {
		int result = compareText(lhs.getDate(), rhs.getDate());
		if (result == 0) {
			result = compareId(lhs.getId(), rhs.getId());
		}
		return newestFirst ? -result : result;
	}

	private static int compareText(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}
		return a.compareTo(b);
	}

	private static int compareId(String a, String b) {
		try {
			long la = Long.parseLong(a);
			long lb = Long.parseLong(b);
			return la < lb ? -1 : (la == lb ? 0 : 1);
		} catch (NumberFormatException e) {
			return compareText(a, b);
		}
	}
}
