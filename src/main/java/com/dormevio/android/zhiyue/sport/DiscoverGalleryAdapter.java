/*
 * Feeds a gallery of topic images, where each row is a newly inflated layout whose main image
 * spans the screen width at a 320:170 aspect ratio. The ImageDownloader fills that image from the
 * URL ZhiYueAPI builds from the topic's image id. After a row is bound, a task on ZhiYueAPI's
 * shared executor fetches the bitmaps of the next two topics ahead of scrolling. The public topics
 * list is read both on the UI thread and by those tasks.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoTopic;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;

public class DiscoverGalleryAdapter extends BaseAdapter {

	private Context mContext;
	private ImageDownloader imageDownloader;
	public ArrayList<VoTopic> topics;
	private LayoutInflater mLayoutInflater;
	



	public  DiscoverGalleryAdapter(Context c,ArrayList<VoTopic> topics) {
		mContext = c;
		imageDownloader=new ImageDownloader(mContext);
		this.topics=topics;
		mLayoutInflater=LayoutInflater.from(mContext);
	}

	public int getCount() {
		return topics!=null?topics.size():0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view=mLayoutInflater.inflate(R.layout.dicover_gallery_item, null);
		ImageView mainImage=(ImageView) view.findViewById(R.id.discovery_gallery_main_image);

		//set width, height
		mainImage.setLayoutParams(new FrameLayout.LayoutParams(ImageDownloader.metrics.widthPixels,ImageDownloader.metrics.widthPixels*170/320));

		// If the lookup throws, the id stays empty and the URL is still built and requested from
		// it.
		String curImageId="";
		try{
			curImageId=topics.get(position).getImageId();
		}catch (Exception e) {
		}
		
		String imageUrl = ZhiYueAPI.generateImageUrl(curImageId, "2");
		imageDownloader.download(imageUrl, mainImage);
		// The position is copied to a final local so the background task can read it.
		final int curposition=position;
		ZhiYueAPI.exec.execute(new Runnable() {
			@Override
			public void run() {
				try 
				{
					ZhiYueAPI api=new ZhiYueAPI(mContext);
					String tempurl="";
					//preload the next two image
					if(curposition+1<topics.size()) {
						tempurl=ZhiYueAPI.generateImageUrl(topics.get(curposition+1).getImageId(), "2");
						api.downloadBitmap(tempurl);
					}
					if(curposition+2<topics.size()) {
						tempurl=ZhiYueAPI.generateImageUrl(topics.get(curposition+2).getImageId(), "2");
						api.downloadBitmap(tempurl);
					}
				} 
				catch (Exception e) {
					
				}
			}
		});

		return view;
	}
}
