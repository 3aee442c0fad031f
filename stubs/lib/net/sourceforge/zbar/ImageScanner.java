// Stand-in for the ZBar Android SDK (net.sourceforge.zbar): scans a Y800 image for bar codes. The
// decoding is done by ZXing (com.google.zxing:core); its formats are reported as ZBar's symbol types.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

	private static final Map<BarcodeFormat, Integer> TYPES = new EnumMap<BarcodeFormat, Integer>(BarcodeFormat.class);

	static {
		TYPES.put(BarcodeFormat.EAN_8, Symbol.EAN8);
		TYPES.put(BarcodeFormat.UPC_E, Symbol.UPCE);
		TYPES.put(BarcodeFormat.UPC_A, Symbol.UPCA);
		TYPES.put(BarcodeFormat.EAN_13, Symbol.EAN13);
		TYPES.put(BarcodeFormat.ITF, Symbol.I25);
		TYPES.put(BarcodeFormat.RSS_14, Symbol.DATABAR);
		TYPES.put(BarcodeFormat.RSS_EXPANDED, Symbol.DATABAR_EXP);
		TYPES.put(BarcodeFormat.CODABAR, Symbol.CODABAR);
		TYPES.put(BarcodeFormat.CODE_39, Symbol.CODE39);
		TYPES.put(BarcodeFormat.PDF_417, Symbol.PDF417);
		TYPES.put(BarcodeFormat.QR_CODE, Symbol.QRCODE);
		TYPES.put(BarcodeFormat.CODE_93, Symbol.CODE93);
		TYPES.put(BarcodeFormat.CODE_128, Symbol.CODE128);
	}

	/** Enabled state per ZBar symbol type; UPC-A and UPC-E are reported as EAN-13 unless enabled. */
	private final Map<Integer, Boolean> enabled = new HashMap<Integer, Boolean>();
	private int xDensity = 1;
	private int yDensity = 1;
	private List<Symbol> results = new ArrayList<Symbol>();

	public ImageScanner() {
		for (int type : TYPES.values()) {
			enabled.put(type, type != Symbol.UPCA && type != Symbol.UPCE);
		}
	}

	/** symbology 0 (Symbol.NONE) applies the setting to every symbology. */
	public int setConfig(int symbology, int config, int value) {
		if (config == Config.ENABLE) {
			for (int type : TYPES.values()) {
				if (symbology == Symbol.NONE || symbology == type) {
					enabled.put(type, value != 0);
				}
			}
		} else if (config == Config.X_DENSITY) {
			xDensity = value;
		} else if (config == Config.Y_DENSITY) {
			yDensity = value;
		}
		return 0;
	}

	/** Returns the number of symbols found (0 for a frame too short to hold the image), or -1 for a format other than Y800. */
	public int scanImage(Image image) {
		results = new ArrayList<Symbol>();
		int width = image.getWidth();
		int height = image.getHeight();
		byte[] data = image.getData();
		String format = image.getFormat();
		if (!("Y800".equals(format) || "GREY".equals(format))) {
			return -1;
		}
		if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
			return 0;
		}
		EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		for (Map.Entry<BarcodeFormat, Integer> entry : TYPES.entrySet()) {
			if (enabled.get(entry.getValue())) {
				formats.add(entry.getKey());
			}
		}
		if (formats.isEmpty()) {
			return 0;
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);

		Result result = null;
		// Rows are read with X_DENSITY on; columns (the image turned a quarter) with Y_DENSITY on.
		if (xDensity > 0) {
			result = decode(reader, data, width, height);
		}
		if (result == null && yDensity > 0) {
			result = decode(reader, rotate(data, width, height), height, width);
		}
		if (result == null) {
			return 0;
		}
		Integer type = TYPES.get(result.getBarcodeFormat());
		if (type == null || !enabled.get(type)) {
			return 0;
		}
		results.add(new Symbol(type, result.getText()));
		return results.size();
	}

	public SymbolSet getResults() {
		return new SymbolSet(new ArrayList<Symbol>(results));
	}

	private static Result decode(MultiFormatReader reader, byte[] luminance, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width,
				height, false);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	/** The first width*height bytes turned a quarter clockwise (the result is height wide). */
	private static byte[] rotate(byte[] data, int width, int height) {
		byte[] out = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				out[x * height + (height - 1 - y)] = data[y * width + x];
			}
		}
		return out;
	}
}
