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
	public final void onMediaInfo(final PlaylistInfo mediaInfo) {
		owner.showTrackInfo(item, mediaInfo);
	}
	@Override
	public final void onError(final String url, final int result) {
		// Only the errors that asking again cannot mend keep the url. All other errors are ignored here.
		if (result == MetadataTask.ERROR_NOT_A_STATUS_LIST || result == MetadataTask.ERROR_NOT_A_PAGE)
			owner.lastBadHtml = url;
	}

}
