/*
 * A SparseBooleanArray that can be written to a Parcel. It writes the count, then an array of
 * keys, then an array of values. It reads them back in the same order and puts each key-value pair
 * again.
 */
package com.Dorvadex.Shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {
	/**
	 * Parcel uses this to rebuild instances.
	 */
	public static Creator<SparseBooleanArrayParcelable> CREATOR = new Creator<SparseBooleanArrayParcelable>() {		
		@Override
		public SparseBooleanArrayParcelable createFromParcel(Parcel source) {
			return create(source);
		}

		@Override
		public SparseBooleanArrayParcelable[] newArray(int size) {
			return createArray(size);
		}

		private SparseBooleanArrayParcelable create(Parcel parcel) {
			SparseBooleanArrayParcelable newArray = new SparseBooleanArrayParcelable();
			int size = parcel.readInt();
			// The arrays are sized to the stored count because readIntArray and readBooleanArray
			// require the length that was written.
			int[] keys = new int[size];
			boolean[] values = new boolean[size];
			parcel.readIntArray(keys);
			parcel.readBooleanArray(values);
			for (int i = 0; i < size; i++) {
				newArray.put(keys[i], values[i]);
			}

			return newArray;
		}

		private SparseBooleanArrayParcelable[] createArray(int size) {
			return new SparseBooleanArrayParcelable[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// keyAt returns keys in ascending order, so keys and values stay paired by index.
		int sparseArrayLength = size();
		int[] keys = new int[sparseArrayLength];
		boolean[] values = new boolean[sparseArrayLength];
		for (int i = 0; i < size(); i++) {
			keys[i] = this.keyAt(i);
			values[i] = this.valueAt(i);
		}
		
		// Count, keys and values must be written in the order that create reads them.
		parcel.writeInt(size());
		parcel.writeIntArray(keys);
		parcel.writeBooleanArray(values);
	}
}
