/*
 * Keeps a StickyGridHeadersSimpleArrayAdapter in step with the grid's column count, whichever of
 * the two is set first, and turns click positions into item indexes. Clicks on header or filler
 * cells, where the adapter answers -1, reach no listener.
 */
package com.prinotra.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView for StickyGridHeadersSimpleArrayAdapter: gives the adapter its column count and reports
 * clicks with the item's index in the adapter's list, headers left out.
 */
public class StickyGridHeadersGridView extends GridView {

	/**
	 * Remembers the last count so that an adapter set afterwards gets it.
	 */
	private int mRequestedColumns = 1;

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		mRequestedColumns = numColumns;
		super.setNumColumns(numColumns);
		if (getAdapter() instanceof StickyGridHeadersSimpleArrayAdapter)
			((StickyGridHeadersSimpleArrayAdapter<?>) getAdapter()).setNumColumns(numColumns);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof StickyGridHeadersSimpleArrayAdapter)
			((StickyGridHeadersSimpleArrayAdapter<?>) adapter).setNumColumns(mRequestedColumns);
		super.setAdapter(adapter);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = ((StickyGridHeadersSimpleArrayAdapter<?>) getAdapter()).getItemIndex(position);
				if (index >= 0)
					listener.onItemClick(parent, view, index, id);
			}
		});
	}
}
