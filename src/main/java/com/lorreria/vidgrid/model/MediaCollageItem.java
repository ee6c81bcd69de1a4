package com.lorreria.vidgrid.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video from the phone's media store; a plain CollageItem is a photo. Trim points are in ms
 * (end 0 = untrimmed), order 0 plays with all the others at once and 1, 2, ... play in turn.
 */
public class MediaCollageItem extends CollageItem {

	private int start;
	private int end;
	private int order;
	private long duration;
	private int rotation;
	/**
	 * Position of this video on the collage timeline, in seconds.
	 */
	private double offset;

	public MediaCollageItem() {
		super();
	}

	public MediaCollageItem(MediaCollageItem item) {
		super(item);
		if (item != null) {
			this.start = item.start;
			this.end = item.end;
			this.order = item.order;
			this.duration = item.duration;
			this.rotation = item.rotation;
			this.offset = item.offset;
		}
	}

	/**
	 * Reads CollageItem's fields first, then these, in the order writeToParcel writes them.
	 */
	protected MediaCollageItem(Parcel in) {
		super(in);
		start = in.readInt();
		end = in.readInt();
		order = in.readInt();
		duration = in.readLong();
		rotation = in.readInt();
		offset = in.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(start);
		dest.writeInt(end);
		dest.writeInt(order);
		dest.writeLong(duration);
		dest.writeInt(rotation);
		dest.writeDouble(offset);
	}

	public static final Parcelable.Creator<MediaCollageItem> CREATOR = new Parcelable.Creator<MediaCollageItem>() {
		public MediaCollageItem createFromParcel(Parcel in) {
			return new MediaCollageItem(in);
		}

		public MediaCollageItem[] newArray(int size) {
			return new MediaCollageItem[size];
		}
	};

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}
}
