/*
 * Passes a metadata task's outcome for one item to Audio446453: a result goes to showTrackInfo,
 * and only types -3 and -1 store the page text.
 */
package com.belvito.ostcintasucimp3;

final class Audio446453MetadataCallback
	implements MetadataTask.ResultCallback
{
	final Audio446453 outer;
	final AudioItem item;

	Audio446453MetadataCallback(final Audio446453 outerParam, final AudioItem itemParam)
	{
		this.outer = outerParam;
		this.item = itemParam;
	}

	@Override
	public final void onResult(final TrackInfo2 result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int type)
	{
		if(type == -3 || type == -1)
		{
			outer.lastBadHtml = html;
		}
	}
}
