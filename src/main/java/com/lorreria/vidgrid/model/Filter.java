/*
 * Pairs a filter type with a float value, which the adjustment setters of CollageItem write.
 * hasVingette marks a fixed set of seven types as having a vignette.
 */
package com.lorreria.vidgrid.model;

import com.lorreria.vidgrid.utils.FilterUtils.FilterType;

public class Filter {

	private float value;
	private FilterType type;
	
	public Filter(FilterType type) {
		this.type = type;
	}
	
	/**
	 * A null source leaves type null and value 0.
	 */
	public Filter(Filter item) {
		if(item != null) {
			this.type = item.type;
			this.value = item.value;
		}
	}

	public FilterType getType() {
		return type;
	}
	
	public void setType(FilterType type) {
		this.type = type;
	}
	
	public void setValue(float value) {
		this.value = value;
	}
	
	public float getValue() {
		return value;
	}

	public boolean hasVingette() {
		return type == FilterType.DUBAI
				|| type == FilterType.HONGKONG
				|| type == FilterType.ISTANBUL
				|| type == FilterType.LONDON
				|| type == FilterType.MUMBAI
				|| type == FilterType.SINGAPORE
				|| type == FilterType.SYDNEY;
	}
}
