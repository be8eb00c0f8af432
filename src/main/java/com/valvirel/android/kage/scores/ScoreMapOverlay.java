/*
 * A map overlay over a fixed list of OverlayItems whose default marker is anchored at its bottom
 * centre; tapping an item shows a dialog with its title and snippet.
 */
package com.valvirel.android.kage.scores;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.valvirel.android.alphamixr.Utils;

import java.util.List;

public class ScoreMapOverlay extends ItemizedOverlay<OverlayItem> {

	private Context context;
	
	private List<OverlayItem> items;
	
	public ScoreMapOverlay(Context context, Drawable defaultMarker,
			List<OverlayItem> items) {
		super(boundCenterBottom(defaultMarker));
		this.context = context;
		this.items = items;
		// Called after items is assigned, because populating reads size() and createItem().
		populate();
	}
	
	/**
	 * Exposes the protected static boundCenterBottom so callers can anchor per-item markers the
	 * same way as the default.
	 */
	public final static Drawable setBoundCenterBottom(Drawable d) {
		return boundCenterBottom(d);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
	
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		Utils.showSimpleTextDialog(context, item.getTitle(), item.getSnippet(), null);
		return true;
	}
	
}
