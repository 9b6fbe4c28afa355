/*
 * Supplies six full-screen help images to the help gallery, one drawable per position. The last
 * page wraps its image in a RelativeLayout with a close icon in the top-right corner. Clicking the
 * icon finishes the hosting SettingHelp activity.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dormevio.android.util.ImageDownloader;

public class SettingHelpAdapter extends BaseAdapter {
	Context mContext;
	private ImageDownloader imageDownloader;

	public SettingHelpAdapter(Context c) {
		mContext = c;
		imageDownloader = new ImageDownloader(mContext);
	}

	public int getCount() {
		// A fixed page count that must match the six cases in getView's switch.
		return 6;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A new ImageView is built on every call and convertView is ignored, so pages are not
		// recycled.
		ImageView tip = new ImageView(mContext);
		Gallery.LayoutParams tipLayout = new Gallery.LayoutParams(
				Gallery.LayoutParams.FILL_PARENT,
				Gallery.LayoutParams.FILL_PARENT);
		tip.setLayoutParams(tipLayout);
		tip.setScaleType(ImageView.ScaleType.FIT_XY);
		int tipRid;
		switch(position){
			case 0:
				tipRid = R.drawable.help_tip1;
				break;
			case 1:
				tipRid = R.drawable.help_tip2;
				break;
			case 2:
				tipRid = R.drawable.help_tip3;
				break;
			case 3:
				tipRid = R.drawable.help_tip4;
				break;
			case 4:
				tipRid = R.drawable.help_tip5;
				break;
			case 5:
				tipRid = R.drawable.help_tip6;
				break;
			// Any position outside 0 to 5 falls back to the first tip image.
			default:
				tipRid = R.drawable.help_tip1;
				break;
		}
		tip.setBackgroundResource(tipRid);
		
		View view;
		// Only the last page, position 5, gets the close icon.
		if(position == 5){
			RelativeLayout layout = new RelativeLayout(mContext);
			view = layout;
			layout.setLayoutParams(tipLayout);
			layout.addView(tip);
			ImageView closeIcon = new ImageView(mContext);
			// The icon's side scales with screen width, using integer division. For example, a 720
			// px wide screen gives 720*62/640 = 69 px, with top and right margins of 69/2 = 34 px.
			int width = ImageDownloader.metrics.widthPixels * 62 / 640;
			RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(width, width);
			closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeLayout.setMargins(0, width / 2, width / 2, 0);
			closeIcon.setLayoutParams(closeLayout);
			closeIcon.setBackgroundResource(R.drawable.close_black);
			// The cast requires mContext to be a SettingHelp; with any other Context, the click
			// throws ClassCastException.
			closeIcon.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					((SettingHelp)mContext).finish();
				}
			});
			layout.addView(closeIcon);
		}else
			view = tip;
		return view;

	}
}
