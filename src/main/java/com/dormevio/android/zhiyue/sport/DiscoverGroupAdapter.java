/*
 * Binds discover groups to list rows that show a name, an optional description, an image and a
 * star toggle. Tapping a row opens SubGroup with the group id under "topicId". Tapping the toggle
 * calls ZhiYueAPI's favorite or unfavorite method on a new thread, then reports the result on the
 * UI thread through one shared Toast and records the new star state on the group. Each getView
 * call attaches both listeners again, so a recycled row always acts on the group it currently
 * shows.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoDiscoverGroup;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;

public class DiscoverGroupAdapter extends BaseAdapter{
	private Context mContext;
	ArrayList<VoDiscoverGroup> groups;
	protected ZhiYueAPI api;
	private LayoutInflater mInflater;
	private ImageDownloader imageDownloader;
	/**
	 * One Toast is created in the constructor and only its text is replaced, so the loading and
	 * result messages reuse the same toast.
	 */
	Toast discoveryToast;
	
	public DiscoverGroupAdapter(Context c,ArrayList<VoDiscoverGroup> groups){
		mContext = c;
		mInflater=LayoutInflater.from(c);
		api = new ZhiYueAPI(c);
		imageDownloader=new ImageDownloader(mContext);
		discoveryToast = Toast.makeText(c, "", Toast.LENGTH_SHORT);
		this.groups=groups;
	}

	public int getCount() {		 
		return groups!=null?groups.size():0;
	}
	
	public Object getItem(int position) {
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is no view to recycle, and all of its shown fields are
		// set again below.
		if (convertView == null)
			convertView = this.mInflater.inflate(R.layout.discovery_group_list_item, null);
		final VoDiscoverGroup group = groups.get(position);
		TextView groupTitle = (TextView) convertView.findViewById(R.id.discover_group_title);
		TextView groupSubTitle = (TextView) convertView.findViewById(R.id.discover_group_subtitle);
		ImageView groupImg = (ImageView) convertView.findViewById(R.id.discover_group_img);
		// The cornered tag is set again on every bind, so a recycled view still carries it.
		groupImg.setTag(R.id.tag_need_corner_bitmap, mContext.getString(R.string.cornered));
		ToggleButton groupIsStar = (ToggleButton) convertView.findViewById(R.id.discover_group_star);
		
		groupIsStar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				// The loading text shows first and is replaced by the result text once the
				// call returns on a worker thread.
				discoveryToast.setText(R.string.Loading);
				discoveryToast.show();

				// ToggleButton flips its state before this listener runs, so isChecked is the
				// requested state. On failure the old state is restored; on success the group
				// keeps the new state, so a rebound row shows it.
				final boolean favorite = ((ToggleButton)v).isChecked();
				new Thread(new Runnable()
				{
					public void run()
					{
						final boolean done = favorite ? api.favoriteTopic(group.getId()) : api.unfavoriteTopic(group.getId());
						((Activity) mContext).runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(favorite)
								{
									if(done)
									{
										group.setStar(true);
										discoveryToast.setText(R.string.favorited);
										discoveryToast.show();
									}
									else
									{
										((ToggleButton)v).setChecked(false);
										discoveryToast.setText(R.string.fav_failed);
										discoveryToast.show();

									}
								}
								else
								{
									if (done)
									{
										group.setStar(false);
										discoveryToast.setText(R.string.unfavorited);
										discoveryToast.show();
									}
									else
									{
										((ToggleButton)v).setChecked(true);
										discoveryToast.setText(R.string.unfav_failed);
										discoveryToast.show();
									}

								}
							}
						});
					}
				}).start();
			}
        });
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				// Logs the group id before opening its subgroup screen.
				Log.d("debug:","debug: groupId "+group.getId());
				Intent i = new Intent(mContext, SubGroup.class);
				Bundle bundle = new Bundle();
				bundle.putString("topicId", group.getId());
				i.putExtras(bundle);
				
				mContext.startActivity(i);			
			}
		});

		groupTitle.setText(group.getName());
		// The subtitle is hidden when the description is null, empty, or the literal text "null",
		// but its text is set in every case.
		if(group.getDesc()==null||group.getDesc().equals("")||group.getDesc().equals("null")){
			groupSubTitle.setVisibility(View.GONE);
		} else {
			groupSubTitle.setVisibility(View.VISIBLE);
		}
		groupSubTitle.setText(group.getDesc());
		// The placeholder shows first, so a recycled row does not keep the previous group's
		// picture while the download runs.
		groupImg.setImageResource(R.drawable.default_image_110);
		imageDownloader.download(ZhiYueAPI.generateImageUrl(group.getImageId(), "2"), groupImg);
		
		// The toggle is set from the model. setChecked does not fire the click listener, so
		// binding a row never sends a favorite request.
		if (group.isStar()) {
			groupIsStar.setChecked(true);
		} else {
			groupIsStar.setChecked(false);
		}

		return convertView;
	}

}
