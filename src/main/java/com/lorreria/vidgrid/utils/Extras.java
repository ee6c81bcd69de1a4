/*
 * Defines the intent extra key used to pass a collage item.
 */
package com.lorreria.vidgrid.utils;

public class Extras {
	
	
	public static final String EXTRA_COLLAGE_ITEM = "extra.collage.item";
	

}
