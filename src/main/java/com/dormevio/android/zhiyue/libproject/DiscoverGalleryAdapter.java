/*
 * Turns a list of topics into full-width banner views, one per position, each showing the topic's
 * image fetched through ImageDownloader. Each bind also queues downloads of the next two topics'
 * images on ZhiYueAPI.exec, so they are fetched before those positions are shown. As a result, the
 * public topics list is read both on the UI thread and on that executor.
 */
package com.dormevio.android.zhiyue.libproject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoTopic;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;

public class DiscoverGalleryAdapter extends BaseAdapter
{
	private Context mContext;
	private ImageDownloader imageDownloader;
	public ArrayList<VoTopic> topics;
	private LayoutInflater mLayoutInflater;

	public DiscoverGalleryAdapter(Context context, ArrayList<VoTopic> topics)
	{
		this.mContext = context;
		this.imageDownloader = new ImageDownloader(mContext);
		this.topics = topics;
		this.mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount()
	{
		return topics != null ? topics.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than the topic; getItemId does the same.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A new view is inflated on every call; convertView is not reused.
		View v = mLayoutInflater.inflate(R.layout.dicover_gallery_item, null);
		
		ImageView mainImage = (ImageView)v.findViewById(R.id.discovery_gallery_main_image);
		// Height keeps a 320:170 ratio to the screen width; for a 720 px wide screen it is
		// 720*170/320 = 382 after integer division.
		FrameLayout.LayoutParams back = new FrameLayout.LayoutParams(ImageDownloader.metrics.widthPixels,
				ImageDownloader.metrics.widthPixels * 170/320);
		mainImage.setLayoutParams(back);
		
		String curImageId = "";
		try
		{
			 // A null list or an out-of-range position throws here; the exception is swallowed and
			 // the URL is built from the default id.
			 curImageId = topics.get(position).getImageId();
		} 
		catch (Exception e)
		{
		}
		
		String imageUrl = ZhiYueAPI.generateImageUrl(curImageId,"2");
		imageDownloader.download(imageUrl, mainImage);
		final int curposition = position;
		//提前缓存下一些图片
		ZhiYueAPI.exec.execute(new Runnable() {
			@Override
			public void run() {
				try
				{
					ZhiYueAPI api = new ZhiYueAPI(mContext);
					String tempurl;
					// Each lookahead position is checked against the list size at run time, and
					// any failure while prefetching is ignored.
					if(curposition+1 < topics.size()){
						tempurl = ZhiYueAPI.generateImageUrl(topics.get(curposition +1).getImageId(),"2");
						api.downloadBitmap(tempurl);
					}
					if(curposition+2 < topics.size()){
						tempurl = ZhiYueAPI.generateImageUrl(topics.get(curposition +2).getImageId(),"2");
						api.downloadBitmap(tempurl);
					}
				} 
				catch (Exception e)
				{
				}
			}
		});
		
		return v;
	}
	

}
