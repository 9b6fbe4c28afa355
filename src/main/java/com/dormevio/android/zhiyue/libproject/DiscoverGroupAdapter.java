/*
 * Binds discover groups to list rows showing a name, an optional description, an image and a star
 * toggle. Tapping the toggle sends favoriteTopic or unfavoriteTopic on a new thread and posts the
 * outcome back through the context, which must therefore be an Activity. Tapping the row opens
 * SubGroup for that group. One Toast made in the constructor is reused for every message, so each
 * new text replaces the one on screen. Rows are recycled, so every bind resets the listeners,
 * image, subtitle visibility and toggle state for the current group.
 */
package com.dormevio.android.zhiyue.libproject;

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
import com.dormevio.android.zhiyue.libproject.data.VoDiscoverGroup;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;

public class DiscoverGroupAdapter extends BaseAdapter
{
	Toast discoveryToast;
	ArrayList<VoDiscoverGroup>groups;
	protected ZhiYueAPI api;
	private Context mContext;
	private ImageDownloader imageDownloader;
	private LayoutInflater mInflater;
	
	public DiscoverGroupAdapter(Context context, ArrayList<VoDiscoverGroup> groups)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		api = new ZhiYueAPI(context);
		imageDownloader = new ImageDownloader(mContext);
		discoveryToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		this.groups = groups;
	}
	@Override
	public int getCount() {
		// A null list counts as empty.
		return groups!=null?groups.size():0;
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself rather than the group; getItemId does the same.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		// A recycled row keeps the content of the group it showed before until the steps below
		// overwrite it.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.discovery_group_list_item, null);
		}
		final VoDiscoverGroup group = groups.get(position);
		TextView groupTitle = (TextView) convertView.findViewById(R.id.discover_group_title);
		TextView groupSubTitle = (TextView)convertView.findViewById(R.id.discover_group_subtitle);
		ImageView groupImg = (ImageView)convertView.findViewById(R.id.discover_group_img);
		groupImg.setTag(R.id.tag_need_corner_bitmap, mContext.getString(R.string.cornered));
		ToggleButton groupIsStar = (ToggleButton)convertView.findViewById(R.id.discover_group_star);
		
		// The listener is replaced on each bind so it captures the group at this position, not one
		// that a recycled row showed earlier.
		groupIsStar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v)
			{
				// The favorite call runs on a worker thread, so the loading text shows only
				// until the result replaces it.
				discoveryToast.setText(R.string.Loading);				//加载中提示
				discoveryToast.show();
				
				// ToggleButton has already flipped its checked state when onClick runs, so checked
				// here means the user asked to favorite.
				final boolean favorite = ((ToggleButton)v).isChecked();
				new Thread(new Runnable()
				{
					public void run()
					{
						// Both calls take the group id; the returned flag decides which toast
						// appears and whether the toggle is rolled back.
						final boolean done = favorite ? api.favoriteTopic(group.getId()) : api.unfavoriteTopic(group.getId());
						((Activity) mContext).runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(favorite)
								{
									// On failure the toggle is reset to its earlier state so it keeps matching the
									// server; on success the group keeps the new state for a rebound row.
									if(done)
									{
										// Stores the star on the group object so the next bind of
										// this row shows the toggle checked.
										group.setStar(true);
										discoveryToast.setText(R.string.favorited);	//收藏成功
										discoveryToast.show();
									}
									else
									{
										((ToggleButton)v).setChecked(false);
										discoveryToast.setText(R.string.fav_failed);			//收藏失败
										discoveryToast.show();
									}
									
								}else{
									if(done)
									{
										group.setStar(false);
										discoveryToast.setText(R.string.unfavorited);		//取消收藏成功
										discoveryToast.show();
									}
									else{
										((ToggleButton)v).setChecked(true);
										discoveryToast.setText(R.string.unfav_failed);		//取消收藏失败
										discoveryToast.show();
									}
									
								}
							}
						});
					}
				}).start();
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d("debug:", "debug: groupId " + group.getId());
				Intent intent = new Intent();
				intent.setClass(mContext, SubGroup.class);
				Bundle bundle = new Bundle();
				// The group id is passed under the key topicId.
				bundle.putString("topicId", group.getId());
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		
		groupTitle.setText(group.getName());
		// A description of null, empty or the literal text "null" hides the subtitle; any other
		// shows it again on a recycled row.
		if(group.getDesc()==null || group.getDesc().equals("") || group.getDesc().equals("null")){
			groupSubTitle.setVisibility(View.GONE);
		} else {
			groupSubTitle.setVisibility(View.VISIBLE);
		}
		groupSubTitle.setText(group.getDesc());
		// The placeholder is set before the download starts, so a recycled row does not show the
		// previous group's image while loading.
		groupImg.setImageResource(R.drawable.default_image_110);
		imageDownloader.download(ZhiYueAPI.generateImageUrl(group.getImageId(),"2"), groupImg);
		// Set on every bind because a recycled toggle keeps the checked state of the group it
		// showed before.
		if(group.isStar()){
			groupIsStar.setChecked(true);
		}
		else{
			groupIsStar.setChecked(false);
		}
		
		return convertView;
	}
}
