package com.minozo.utility;

/**
 * Values shared between the scan screen and the history screen while a scan is in progress.
 */
public class Constants {

	/** True while scans go into a container (primary number first), false for single seals. */
	public static boolean IS_CONTAINER = false;

	/** Group id of the container being filled; "" when none. */
	public static String uniqueId = "";

	/** Primary (container) number scanned last; "" when none. */
	public static String scannedPrimaryNumber = "";

	/** Seal barcode number scanned last. */
	public static String scannedBarcodeNumber = "";

	/** Name of the last scanned frame's image under the Mega-App folder. */
	public static String FILE_NAME;
}
