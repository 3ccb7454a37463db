/*
 * Holds one point's latitude and longitude, plus a way string.
 */
package com.obtevex.beans;

public class PathBean {

	public double lat, lng;
	public String way;

}
