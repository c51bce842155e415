package com.torlavo.kpopringtones.notificationskpopmobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. The uri is an asset path (relative to the playlist's folder
 * when it has one) for {@link Type#ASSET}, and an http or https URL for {@link Type#URL} and
 * {@link Type#STREAM}.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of track, from the screen's track_types array: "asset" is a file bundled in the app's
	 * assets, "url" a remote file that can be downloaded into the cache, "stream" a live stream
	 * (SHOUTcast) that can only be played. An empty or unknown type is "url" for an http(s) file
	 * and "asset" otherwise.
	 */
	public enum Type {
		ASSET,
		URL,
		STREAM;

		/**
		 * @return True for a live stream, which has no end, no download and no ringtone
		 */
		public boolean isLive() {
			return this == STREAM;
		}

		/**
		 * @param typeName Value of the track_types array
		 * @param uri Value of the track_files array
		 * @return Type named by typeName, or worked out from the uri
		 */
		static Type fromName(final String typeName, final String uri) {
			if ("asset".equalsIgnoreCase(typeName))
				return ASSET;
			if ("url".equalsIgnoreCase(typeName))
				return URL;
			if ("stream".equalsIgnoreCase(typeName))
				return STREAM;
			return isWebUri(uri) ? URL : ASSET;
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(final String uri, final String title, final String description, final Type type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type != null ? type : Type.fromName(null, this.uri);
	}

	/**
	 * @return An item with no uri, which matches no track of a playlist
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.ASSET);
	}

	/**
	 * @return True for a track bundled in the app's assets
	 */
	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * @return True for a remote track, which the cache can hold unless it is a live stream
	 */
	public boolean isCacheable() {
		return type != Type.ASSET && !type.isLive() && isWebUri(uri);
	}

	/**
	 * @return True when the uri is a web address, which shared text includes
	 */
	public boolean hasUrl() {
		return isWebUri(uri);
	}

	/**
	 * @return True when other is the same track: same uri and type
	 */
	public boolean matches(final AudioItem other) {
		return (other != null) && TextUtils.equals(uri, other.uri) && (type == other.type);
	}

	/**
	 * @return True when both are null or the same track
	 */
	public static boolean areSame(final AudioItem a, final AudioItem b) {
		return (a == null) ? (b == null) : a.matches(b);
	}

	private static boolean isWebUri(final String uri) {
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
