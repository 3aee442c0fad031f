package com.sysabex.sdk.view;

/**
 * A width and height in pixels.
 */
public class Size {
	private final int _width;
	private final int _height;

	public Size(int width, int height) {
		_width = width;
		_height = height;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	/**
	 * Compares by area: positive when this size is larger than other, 0 when the areas are equal.
	 */
	public int compare(Size other) {
		long area = (long) _width * _height;
		long otherArea = (long) other._width * other._height;
		return area < otherArea ? -1 : (area == otherArea ? 0 : 1);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Size))
			return false;
		Size other = (Size) o;
		return _width == other._width && _height == other._height;
	}

	@Override
	public int hashCode() {
		return _width * 31 + _height;
	}
}
