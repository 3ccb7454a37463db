/*
 * App-wide constants: a messaging sender id, sample group names, marker strings for a chat or
 * event type, the tour slide images and a fixed list of coordinates.
 */
package com.obtevex.utils;

import com.obtevex.act.R;

public class MyConstants {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static final String[] dummy = {"Work", "Family", "College"};
	
	public static final String TYPE_INSTANT = "@InStAnT";
	
	public static final String TYPE_SINGLE = "type_single";
	public static final String TYPE_GROUP = "type_group";
	
	/**
	 * The array order is the order of the five tour slides.
	 */
	public static final int[] SLIDES_IMG_IDS = { R.drawable.take_a_tour_0, R.drawable.take_a_tour_1, R.drawable.take_a_tour_2,
			R.drawable.take_a_tour_3, R.drawable.take_a_tour_4 };
	
	/**
	 * Paired by index with tempLngs; both arrays hold 23 values, so entry i of each gives one
	 * latitude and longitude point.
	 */
	public static Double[] tempLats = {28.630190, 28.628758, 28.627478, 28.625858, 28.623899, 28.622468, 28.620697, 28.619152, 28.617947, 28.617872,
			28.617796, 28.617872, 28.617834, 28.618022, 28.617909, 28.617985, 28.618135, 28.616176, 28.614029, 28.612183,
			28.610563, 28.609282, 28.608830};
	
	public static Double[] tempLngs = {77.374434, 77.374434, 77.374349, 77.374349, 77.374134, 77.374177, 77.373919, 77.373834, 77.373576, 77.371559,
			77.369413, 77.367439, 77.364607, 77.362547, 77.359371, 77.356324, 77.355123, 77.354994, 77.355037, 77.354736,
	77.354350, 77.352462, 77.350187};
}
