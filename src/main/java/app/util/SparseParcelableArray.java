package app.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import parcel.ParcelCreator;

public final class SparseParcelableArray extends SparseArray implements Parcelable {
	public static final Parcelable.Creator<SparseParcelableArray> CREATOR = new ParcelCreator(6);

	/**
	 * Reads the layout that writeToParcel writes, in the same order: count, key array, value
	 * array. Key i pairs with value i, and classLoader resolves the value classes.
	 */
	public SparseParcelableArray(Parcel parcel, ClassLoader classLoader) {
		int readInt = parcel.readInt();
		int[] keys = new int[readInt];
		parcel.readIntArray(keys);
		Parcelable[] values = parcel.readParcelableArray(classLoader);
		for (int index = 0; index < readInt; index++) {
			put(keys[index], values[index]);
		}
	}

	@Override // android.os.Parcelable
	public final int describeContents() {
		return 0;
	}

	@Override // android.os.Parcelable
	public final void writeToParcel(Parcel parcel, int flags) {
		int size = size();
		int[] keys = new int[size];
		Parcelable[] values = new Parcelable[size];
		for (int index = 0; index < size; index++) {
			keys[index] = keyAt(index);
			// Every stored value must be Parcelable, or this cast throws ClassCastException.
			values[index] = (Parcelable) valueAt(index);
		}
		parcel.writeInt(size);
		parcel.writeIntArray(keys);
		parcel.writeParcelableArray(values, flags);
	}

	public SparseParcelableArray() {
	}
}
