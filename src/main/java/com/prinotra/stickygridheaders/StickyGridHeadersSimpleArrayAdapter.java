package com.prinotra.stickygridheaders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotra.smart.FunctionRowModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter that starts a row with a header (headerLayout, its group name) for each new group of
 * FunctionRowModel items, the rest of that row left empty, then the items (itemLayout, their
 * function name). StickyGridHeadersGridView turns its positions back into item indexes.
 */
public class StickyGridHeadersSimpleArrayAdapter<T> extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final List<T> mItems;
	private final int mHeaderLayout;
	private final int mItemLayout;
	private int mNumColumns = 1;
	/** For each position: the item index, HEADER - group's first item index, or FILLER. */
	private final ArrayList<Integer> mPositions = new ArrayList<Integer>();
	private static final int FILLER = Integer.MIN_VALUE;

	public StickyGridHeadersSimpleArrayAdapter(Context context, List<T> items, int headerLayout, int itemLayout) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mHeaderLayout = headerLayout;
		mItemLayout = itemLayout;
		layout();
	}

	void setNumColumns(int numColumns) {
		mNumColumns = Math.max(numColumns, 1);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		layout();
		super.notifyDataSetChanged();
	}

	private void layout() {
		mPositions.clear();
		String group = null;
		for (int i = 0; i < mItems.size(); i++) {
			String itemGroup = ((FunctionRowModel) mItems.get(i)).groupName;
			if (i == 0 || !String.valueOf(itemGroup).equals(group)) {
				while (mPositions.size() % mNumColumns != 0)
					mPositions.add(FILLER);
				mPositions.add(-1 - i);
				while (mPositions.size() % mNumColumns != 0)
					mPositions.add(FILLER);
				group = itemGroup;
			}
			mPositions.add(i);
		}
	}

	/** The item index at a position, or -1 for a header or an empty cell. */
	public int getItemIndex(int position) {
		int value = mPositions.get(position);
		return value >= 0 ? value : -1;
	}

	@Override
	public int getCount() {
		return mPositions.size();
	}

	@Override
	public Object getItem(int position) {
		int index = getItemIndex(position);
		return index < 0 ? null : mItems.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemIndex(position) >= 0;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int value = mPositions.get(position);
		return value >= 0 ? 0 : value == FILLER ? 2 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int value = mPositions.get(position);
		if (value == FILLER) {
			View filler = convertView != null ? convertView : mInflater.inflate(mHeaderLayout, parent, false);
			filler.setVisibility(View.INVISIBLE);
			return filler;
		}
		boolean header = value < 0;
		View view = convertView != null ? convertView : mInflater.inflate(header ? mHeaderLayout : mItemLayout, parent, false);
		FunctionRowModel item = (FunctionRowModel) mItems.get(header ? -1 - value : value);
		((TextView) view.findViewById(android.R.id.text1)).setText(header ? item.groupName : item.functionName);
		return view;
	}
}
