/*
 * Mutable holder for two latitude/longitude pairs, an optional map polyline and a zoom level.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.PolylineOptions;

public class GmapCars {
	public double mLati1;
	public double mLati2;
	public double mLong1;
	public double mLong2;
	public PolylineOptions  mPolyline=null;
	/**
	 * Starts at -1 until a caller assigns it.
	 */
	public float mZoomLevel=-1;
	public GmapCars(){
		mPolyline=null;
	}
}
