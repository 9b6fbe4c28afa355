/*
 * Binds topics to the rows of a discovery list, each with a small square image, the topic name and
 * a star toggle. Before ImageDownloader fetches the image from the URL ZhiYueAPI builds, the image
 * view is tagged with its target size in pixels, and a placeholder is shown until the fetch
 * completes. A tap on the toggle sends a favorite or unfavorite request on a new thread, then
 * updates the Toast, the toggle and the topic's star flag on the UI thread. A tap on the row
 * starts Topic for a result, passing the topic's id, name and image id.
 */
package com.dormevio.android.zhiyue.sport;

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
import com.dormevio.android.zhiyue.sport.data.VoTopic;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;

public class DiscoveryTopicsAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<VoTopic> topics;
    private ImageDownloader imageDownloader;
    protected ZhiYueAPI api;
    /**
     * A single Toast is created in the constructor and reused for every result message.
     */
    Toast discoveryToast;
    
    
    public DiscoveryTopicsAdapter (Context c, ArrayList<VoTopic> topics)
    {
            mContext = c;
            mInflater = LayoutInflater.from(c);
            api = new ZhiYueAPI(c);
            imageDownloader = new ImageDownloader(mContext);
            discoveryToast = Toast.makeText(c, "", Toast.LENGTH_SHORT);
            
            this.topics = topics;
    }
    
    public int getCount()
    {
            // Expects a non-null list and returns its size.
            return topics.size();
    }

    public Object getItem(int position) 
    {
            // Returns the position itself, which is the same value getItemId returns.
            return position;
    }

    public long getItemId(int position) 
    {
            return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
	    // The topic is read first and held final, so the listeners created below act on this row's
	    // topic.
	    final VoTopic topic = topics.get(position);
	
	    // A recycled row is reused as it is; its tags, placeholder, name and toggle state are all
	    // reset below.
	    if(convertView == null)
	            convertView = (LinearLayout)mInflater.inflate(R.layout.discovery_more_list_item, null);
	
	    ImageView hotTopicImg = (ImageView) convertView.findViewById(R.id.discover_more_img);
	    hotTopicImg.setTag(R.id.tag_need_corner_bitmap, mContext.getString(R.string.cornered));
	    // Width and height are each 45 density-independent pixels, truncated to whole pixels and
	    // stored as strings. For example, density 1.5 gives (int)67.5 = 67, so the tag is "67".
	    hotTopicImg.setTag(R.id.tag_image_width, new StringBuilder().append((int)(45 * ImageDownloader.metrics.density)).toString());
	    hotTopicImg.setTag(R.id.tag_image_height, new StringBuilder().append((int)(45 * ImageDownloader.metrics.density)).toString());
	    // The placeholder is set before the download starts, so a recycled row does not show the
	    // old topic's picture while loading.
	    hotTopicImg.setImageResource(R.drawable.default_image_90);
	    TextView hotTopicName = (TextView) convertView.findViewById(R.id.discover_more_title);
	    ToggleButton topicIsStar = (ToggleButton) convertView.findViewById(R.id.discover_more_star);
	    
	    imageDownloader.download(ZhiYueAPI.generateImageUrl(topic.getImageId(), "2"), hotTopicImg);
	    hotTopicName.setText(topic.getName());
        
	    // setChecked fires no click listener, so rebinding a row sends no request.
	    if(topic.isStar())
	            topicIsStar.setChecked(true);
	    else
	            topicIsStar.setChecked(false);
	
	    // Each bind sets a new listener, which replaces the one a recycled view held for its
	    // former topic.
	    topicIsStar.setOnClickListener(new View.OnClickListener()
           {
                   public void onClick(final View v)
                   {
    	
	                   // The toggle has already flipped when this runs. On success the model's
	                   // star flag is updated so a later rebind shows the same state. On failure
	                   // the toggle is set back. The request runs on a worker thread.
	                   final boolean favorite = ((ToggleButton) v).isChecked();
	                   new Thread(new Runnable()
	                   {
	                           public void run()
	                           {
	                                   // The network call runs off the UI thread. Its boolean
	                                   // result and the requested state together select one of the
	                                   // four branches below.
	                                   final boolean done = favorite ? api.favoriteTopic(topic.getId()) : api.unfavoriteTopic(topic.getId());
	                                   ((Activity) mContext).runOnUiThread(new Runnable()
	                                   {
	                                           public void run()
	                                           {
	                                                   if(favorite)
	                                                   {	
	                                                           if(done)
	                                                           {
	                                                                   discoveryToast.setText(R.string.favorited);
	                                                                   topic.setStar(true);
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
	                                                                   discoveryToast.setText(R.string.unfavorited);	
	                                                                   topic.setStar(false);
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
	
	    convertView.setOnClickListener(new View.OnClickListener()
	    {
	          public void onClick(View v) 
	          {
	
                   // The request code Main.ACTIVITY_REQUESTCODE_TOPICS lets the launching Activity
                   // tell this result apart from others when it returns.
                   Intent i = new Intent(mContext,Topic.class);
                   Bundle b= new Bundle();
                   b.putString("topicId", topic.getId());
                   b.putString("topicName", topic.getName());
                   b.putString("topicImageId", topic.getImageId());
                   // mContext must be an Activity, or the cast fails.
                   i.putExtras(b);
                   ((Activity)mContext).startActivityForResult(i, Main.ACTIVITY_REQUESTCODE_TOPICS);
	
	           }
           }); 
	
	 	return convertView;
    }
}
