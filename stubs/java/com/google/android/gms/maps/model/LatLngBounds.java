// Stand-in for Google Play services maps v2 (not served anywhere reachable): keeps state, draws nothing.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}

	public static final class Builder {
		private LatLng mSouthwest;
		private LatLng mNortheast;

		public Builder include(LatLng point) {
			if (mSouthwest == null) {
				mSouthwest = point;
				mNortheast = point;
			} else {
				// Plain min/max ignores the antimeridian, whereas the library's Builder picks the
				// narrower longitude span across it.
				mSouthwest = new LatLng(Math.min(mSouthwest.latitude, point.latitude), Math.min(mSouthwest.longitude, point.longitude));
				mNortheast = new LatLng(Math.max(mNortheast.latitude, point.latitude), Math.max(mNortheast.longitude, point.longitude));
			}
			return this;
		}

		public LatLngBounds build() {
			if (mSouthwest == null) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(mSouthwest, mNortheast);
		}
	}
}
