// Stand-in for the AWS SDK for Android (com.amazonaws.regions): a region object for a Regions name.
package com.amazonaws.regions;

public class Region {

	private final Regions regions;

	private Region(Regions regions) {
		this.regions = regions;
	}

	public static Region getRegion(Regions regions) {
		return new Region(regions);
	}

	public String getName() {
		return regions.getName();
	}

	@Override
	public String toString() {
		return getName();
	}
}
