/*
 * Stand-in for the device's JPEG encoder of camera frames (android.graphics.YuvImage.compressToJpeg),
 * which Robolectric leaves as a native no-op: an NV21 frame (the camera's default preview format) is
 * turned into RGB and written as a JPEG with the JDK's image writer. Other formats give false, as
 * the device does for a format it cannot encode. Registered for every run in robolectric.properties.
 */
package com.minozo.stubs;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class YuvImageStandIn {

	@RealObject
	private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		int width = real.getWidth(), height = real.getHeight();
		byte[] yuv = real.getYuvData();
		if (real.getYuvFormat() != ImageFormat.NV21 || yuv.length < width * height * 3 / 2
				|| rectangle.left < 0 || rectangle.top < 0 || rectangle.right > width || rectangle.bottom > height
				|| rectangle.isEmpty()) {
			return false;
		}
		BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
		for (int y = rectangle.top; y < rectangle.bottom; y++) {
			for (int x = rectangle.left; x < rectangle.right; x++) {
				int chroma = width * height + (y / 2) * width + (x / 2) * 2;
				int l = yuv[y * width + x] & 0xff, v = (yuv[chroma] & 0xff) - 128, u = (yuv[chroma + 1] & 0xff) - 128;
				int r = clamp(l + 1.402 * v), g = clamp(l - 0.344 * u - 0.714 * v), b = clamp(l + 1.772 * u);
				image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			writer.dispose();
		}
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}
}
