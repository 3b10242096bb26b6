/*
 * Carries one int index through a Parcel, written as a one-element int array; CREATOR and
 * readFromParcel both read it back into a one-element array.
 */
package com.valtador.algorithm;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyIndex implements Parcelable {

	private int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public static final Parcelable.Creator<KeyIndex> CREATOR = new Parcelable.Creator<KeyIndex>() {

		@Override
		public KeyIndex createFromParcel(Parcel source) {
			KeyIndex keyIndex = new KeyIndex();
			// readIntArray fills this array and requires the stored length to match, so it must
			// stay size one, like the array in writeToParcel.
			int[] indexs = new int[1];
			source.readIntArray(indexs);
			keyIndex.setIndex(indexs[0]);
			return keyIndex;
		}

		@Override
		public KeyIndex[] newArray(int size) {
			return new KeyIndex[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeIntArray(new int[] { index });
	}

	public void readFromParcel(Parcel source) {
		int[] indexs = new int[1];
		source.readIntArray(indexs);
		index = indexs[0];
	}

}
