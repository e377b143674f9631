package com.fenbelia.sth;

final class TrackMediaListener implements MetadataTask.MediaListener {
	/*** class fields ***/
	final Audio488521 owner;
	final AudioItem item;
	/*** methods ***/
	TrackMediaListener(final Audio488521 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/*** MediaListener interface ***/
	@Override
	public final void onMediaInfo(final PlaylistInfo value) {
		owner.showTrackInfo(item, value);
	}
	@Override
	public final void onError(final String html, final int result) {
		// Only result codes -3 and -1 keep the HTML. All other errors are ignored here.
		if (result == -3 || result == -1)
			owner.lastBadHtml = html;
	}

}
