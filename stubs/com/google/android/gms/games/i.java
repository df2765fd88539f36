package com.google.android.gms.games;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for a Play Games player (not the real library): an id and an icon address. */
public class i implements Parcelable {
	private final String id;
	private final Uri icon;

	public i(String id, Uri icon) {
		this.id = id;
		this.icon = icon;
	}

	/** The icon image's address, or null. */
	public Uri e() {
		return icon;
	}

	/** The player id. */
	public String M() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeParcelable(icon, flags);
	}

	public static final Creator<i> CREATOR = new Creator<i>() {
		@Override
		public i createFromParcel(Parcel in) {
			return new i(in.readString(), in.<Uri>readParcelable(Uri.class.getClassLoader()));
		}

		@Override
		public i[] newArray(int size) {
			return new i[size];
		}
	};
}
