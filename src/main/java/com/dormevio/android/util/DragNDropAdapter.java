/*
 * Backs a ListView of VoChannel rows used to reorder and hide channels. The list passed in is used
 * directly, so removals, drops and checkbox changes all edit that same list, which
 * getOrderedChannels returns. Rows use the first layout, with a text view at the first id and a
 * checkbox at the second.
 */
package com.dormevio.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormevio.android.zhiyue.sport.data.VoChannel;

import java.util.ArrayList;

public final class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {
	
	private int[] mIds;
	private ArrayList<VoChannel> mContent;
	private LayoutInflater mInflater;
	private int[] mLayouts;

	public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<VoChannel> content) {
		mInflater = LayoutInflater.from(context);
		mIds = itemIDs;
		mLayouts = itemLayouts;
		mContent = content;
	}

	@Override
	public int getCount() {
		return mContent.size();
	}

	@Override
	public VoChannel getItem(int position) {
		return mContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and fills it with the name and display flag of the channel
		// at this position.
		View view = mInflater.inflate(mLayouts[0], null);
		ViewHolder holder = new ViewHolder();
		holder.text = ((TextView) view.findViewById(mIds[0]));
		holder.text.setText(mContent.get(position).getName());

		holder.displayChannel = (CheckBox) view.findViewById(mIds[1]);
		holder.displayChannel.setChecked(mContent.get(position).isDisplay());
		// The click reads the checkbox's new state and writes it to the channel at the position
		// captured when the row was built.
		holder.displayChannel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					mContent.get(position).setDisplay(true);
				} else {
					mContent.get(position).setDisplay(false);
				}
			}
		});

		return view;
	}


	@Override
	public void onRemove(int which) {
		if (which < 0 || which >= mContent.size())
			return;
		mContent.remove(which);
	}

	
	/**
	 * Removes and then reinserts, so with channels A B C D, onDrop(0, 2) gives B C A D.
	 */
	@Override
	public void onDrop(int from, int to) {
		VoChannel temp = mContent.get(from);
		mContent.remove(from);
		mContent.add(to, temp);
	}
	
	static class ViewHolder {
		TextView text;
		CheckBox displayChannel;
	}

	public ArrayList<VoChannel> getOrderedChannels() {
		return mContent;
	}
}
