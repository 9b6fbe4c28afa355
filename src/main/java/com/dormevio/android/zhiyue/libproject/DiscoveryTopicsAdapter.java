/*
 * Binds topics to list rows with a small cornered image, a name and a star toggle, and opens the
 * Topic screen when a row is tapped. The favorite flow follows the group list. The request runs on
 * a new thread, and the reply is handled on the UI thread. A failure rolls the toggle back. On
 * success it also calls refreshFavTopics on the context, so the context must be a Main activity.
 * The topics list must not be null, since getCount reads its size directly.
 */
package com.dormevio.android.zhiyue.libproject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoTopic;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;

public class DiscoveryTopicsAdapter extends BaseAdapter
{
	Toast discoveryToast;
	private ArrayList<VoTopic>topics;
	protected ZhiYueAPI api;
	private Context mContext;
	private ImageDownloader imageDownloader;
	private LayoutInflater mInflater;
	
	public DiscoveryTopicsAdapter(Context context, ArrayList<VoTopic> topics)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		api = new ZhiYueAPI(context);
		imageDownloader = new ImageDownloader(mContext);
		discoveryToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		this.topics = topics;
	}
	
	
	
	@Override
	public int getCount()
	{
		// No null check: a null list throws here.
		return topics.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return arg0;
	}

	@Override
	public long getItemId(int arg0)
	{
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2)
	{
		// The topic is read before inflation; the listeners below capture it, so a recycled row
		// acts on the topic it currently shows.
		final VoTopic topic = topics.get(position);
		if(convertView == null){
			// The cast requires the root of the inflated layout to be a LinearLayout.
			convertView = (LinearLayout)mInflater.inflate(R.layout.discovery_more_list_item, null);
		}
		
		ImageView hotTopicImg = (ImageView)convertView.findViewById(R.id.discover_more_img);
		hotTopicImg.setTag(R.id.tag_need_corner_bitmap, mContext.getString(R.string.cornered));
		// Both size tags hold 45 dp as whole pixels in a string; at density 2.0 each is "90", and
		// the float result is truncated by the int cast.
		hotTopicImg.setTag(R.id.tag_image_width, ""+(int)(ImageDownloader.metrics.density*45.0f));
		hotTopicImg.setTag(R.id.tag_image_height, ""+(int)(45.0f*ImageDownloader.metrics.density));
		// The placeholder shows until the download replaces it, so a recycled row does not keep
		// the previous topic's image.
		hotTopicImg.setImageResource(R.drawable.default_image_90);
		TextView hotTopicName = (TextView) convertView.findViewById(R.id.discover_more_title);
		final ToggleButton topicIsStar = (ToggleButton)convertView.findViewById(R.id.discover_more_star);
		
		imageDownloader.download(ZhiYueAPI.generateImageUrl(topic.getImageId(),"2"), hotTopicImg);
		hotTopicName.setText(topic.getName());
		
		// Set on every bind, since a recycled toggle would otherwise keep another topic's state.
		if(topic.isStar()){
			topicIsStar.setChecked(true);
		}
		else{
			topicIsStar.setChecked(false);
		}
		
		topicIsStar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v)
			{
				// The request runs on a worker thread; the result is shown back on the UI thread.
				final boolean favorite = ((ToggleButton)v).isChecked();
				new Thread(new Runnable()
				{
					public void run()
					{
						// The choice follows the state the toggle took before onClick ran: checked
						// sends favoriteTopic, unchecked sends unfavoriteTopic.
						final boolean done = favorite ? api.favoriteTopic(topic.getId()) : api.unfavoriteTopic(topic.getId());
						((Activity) mContext).runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(favorite)
								{
									if(done)
									{
										discoveryToast.setText(R.string.favorited);			//收藏成功
										// After the star is stored on the topic,
										// Main.refreshFavTopics is given the topic id and the new
										// state.
										topic.setStar(true);
										discoveryToast.show();
										((Main)mContext).refreshFavTopics(topic.getId(), true);
									}
									else
									{
										((ToggleButton)v).setChecked(false);
										discoveryToast.setText(R.string.fav_failed);		//收藏失败
										discoveryToast.show();
									}
									
								}else{
									if(done)
									{
										discoveryToast.setText(R.string.unfavorited); //取消收藏成功
										topic.setStar(false);
										discoveryToast.show();
										((Main)mContext).refreshFavTopics(topic.getId(), false);
									}
									else{
										((ToggleButton)v).setChecked(true);
										discoveryToast.setText(R.string.unfav_failed); //取消收藏失败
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
				// Passes the topic's id, name and image id, and starts Topic with request code 5
				// so the result returns to the calling Activity.
				Intent intent = new Intent();
				intent.setClass(mContext, Topic.class);
				Bundle bundle = new Bundle();
				bundle.putString("topicId", topic.getId());
				bundle.putString("topicName", topic.getName());	
				bundle.putString("topicImageId", topic.getImageId());
				intent.putExtras(bundle);
				((Activity) mContext).startActivityForResult(intent, 5);
			}
		});
		
		return convertView;
	}
	
	
}
