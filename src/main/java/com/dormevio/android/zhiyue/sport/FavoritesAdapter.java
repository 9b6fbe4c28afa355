/*
 * Binds each favorite topic or source to a row with its image, name, unread count and a checked
 * star toggle. Unchecking the star calls the matching unfavorite API on a worker thread. Back on
 * the UI thread, it then either drops the entry from the shared list or checks the toggle again.
 * Tapping the row clears its unread badge and opens Topic for topic favorites or Source for source
 * favorites. Images go through a scheduler that runs up to five downloads at once and keeps at
 * most eight waiting, fed into free slots by the completion listener. The context must be an
 * Activity, because it is cast to one for UI-thread posts and for starting Topic.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoFavorite;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.LinkedList;

public class FavoritesAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    protected ZhiYueAPI api;
    private ImageDownloader imageDownloader;
    public ArrayList<VoFavorite> favorites;
    /**
     * URLs and views of downloads in flight; their count is checked against five before another
     * one starts.
     */
    LinkedList<UrlAndImageView> downloadingImageUrls;
    /**
     * Requests waiting for a free download slot, oldest first.
     */
    LinkedList<UrlAndImageView> preDownloadImageUrls;
    Toast favoriteToast;

    ImageDownloader.OnImageDownloadCompleteListener l;

    public FavoritesAdapter(final Context context,
                            ArrayList<VoFavorite> favorites) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        api = new ZhiYueAPI(context);
        imageDownloader = new ImageDownloader(mContext);
        this.favorites = favorites;
        downloadingImageUrls = new LinkedList<UrlAndImageView>();
        preDownloadImageUrls = new LinkedList<UrlAndImageView>();
        favoriteToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        // Completion callback shared by every download. It removes the first in-flight entry whose
        // URL equals the finished one, and if requests are waiting, it moves the oldest into the
        // freed slot and starts it. If no in-flight URL matches, nothing changes.
        l = new ImageDownloader.OnImageDownloadCompleteListener() {

            @Override
            public void onImageDownloadCompleted(String url, Bitmap bitmap) {
                for (int i = 0; i < downloadingImageUrls.size(); i++) {
                    if (downloadingImageUrls.get(i).url.equals(url)) {
                        downloadingImageUrls.remove(i);
                        if (preDownloadImageUrls.size() > 0) {
                            UrlAndImageView uv = preDownloadImageUrls.remove(0);
                            downloadingImageUrls.add(uv);
                            imageDownloader.downloadWithoutCheck(uv.url,
                                    uv.getView(), l);
                        }
                        return;
                    }
                }
            }

        };
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        return favorites != null ? favorites.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may be passed in, so every value below is set again on each call.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.favorite_list_item, null);
        final VoFavorite fav = favorites.get(position);

        // The holder only groups this call's view lookups; it is not stored on the row.
        ViewHolder holder = new ViewHolder();
        holder.favoriteCount = (TextView) convertView.findViewById(
                R.id.favorite_list_item_count);
        holder.favoriteText = (TextView) convertView.findViewById(
                R.id.favorite_list_item_name);
        holder.favoriteImg = (ImageView) convertView.findViewById(
                R.id.favorite_list_item_img);

        holder.favoriteStared = (ToggleButton) convertView.findViewById(
                R.id.favorite_list_item_star);
        holder.favoriteImg.setTag(R.id.tag_need_corner_bitmap, mContext
                .getString(R.string.cornered));
        holder.favoriteImg.setTag(R.id.tag_favrecent_imageurl, ZhiYueAPI
                .generateImageUrl(fav.getImageId(), "2"));

        // Shows the default picture until the size-"2" download completes.
        holder.favoriteImg.setImageResource(R.drawable.default_image_90);
        // Image is scaled to 45dp square
        holder.favoriteImg.setTag(R.id.tag_image_width,
                String.valueOf((int) (45 * ImageDownloader.metrics.density)));
        holder.favoriteImg.setTag(R.id.tag_image_height,
                String.valueOf((int) (45 * ImageDownloader.metrics.density)));
        downloadingImage(ZhiYueAPI.generateImageUrl(fav.getImageId(),
                "2"), holder.favoriteImg);

        String unRead = String.valueOf(fav.getUnread());
        // Counts above 99 show as "99+": 120 shows "99+", while 99 shows "99".
        if (fav.getUnread() > 99) {
            unRead = "99+";
        }
        holder.favoriteCount.setText(unRead);
        holder.favoriteText.setText(fav.getName());
        // Every row is a favorite, so the star always starts checked.
        holder.favoriteStared.setChecked(true);
        holder.favoriteStared.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // On success the favorite is removed from the shared list and the list is redrawn.
                // On failure the toggle is set checked again, since the click has already
                // unchecked it. The request runs on a worker thread.
                new Thread(new Runnable() {
                    public void run() {
                        // Picks the topic or source unfavorite call from the favorite's kind; the
                        // call runs off the UI thread.
                        final boolean done = fav.isTopicFavorite() ? api.unfavoriteTopic(fav.getId()) : api.unfavoriteSource(fav.getId());
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                // The result is applied on the UI thread because it touches the
                                // toast, the shared list and the toggle.
                                if (done) {
                                    favoriteToast.setText(mContext
                                            .getString(R.string.unfavorited) + " - " + fav.getName());
                                    favoriteToast.show();
                                    for (int i = 0; i < favorites.size(); i++) {
                                        if (favorites.remove(fav)) {
                                        }
                                        notifyDataSetChanged();// 显示状态改变
                                    }
                                } else {
                                    ((ToggleButton) v).setChecked(true);
                                    favoriteToast.setText(mContext
                                            .getString(R.string.unfav_failed));
                                    favoriteToast.show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView tempFavUnread = (TextView) v
                        .findViewById(R.id.favorite_list_item_count);
                // Clears the unread badge on screen; fav's own unread value is not changed here.
                if (!tempFavUnread.getText().equals("0")) {
                    tempFavUnread.setText("0");
                }
                if (fav.isTopicFavorite()) {
                    // Topic favorites open Topic via startActivityForResult, which needs mContext to be
                    // an Activity. Source favorites open Source with a plain start.
                    Intent intent = new Intent(mContext, Topic.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("topicId", fav.getId());
                    bundle.putString("haveFavorited", "1");
                    bundle.putString("topicName", fav.getName());
                    bundle.putString("topicImageId", fav.getImageId());
                    intent.putExtras(bundle);
                    ((Activity) mContext).startActivityForResult(intent, Main.ACTIVITY_REQUESTCODE_TOPICS);
                } else {

                    Intent intent = new Intent(mContext, Source.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("sourceId", fav.getId());
                    bundle.putString("haveFavorited", "1");
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
        });

        return convertView;
    }

    // Runs up to five downloads at once; further requests wait in a queue of at most eight.
    private void downloadingImage(String url, ImageView view) {

        // Below five in flight, the download starts now and is recorded. Otherwise the request is
        // queued, and the oldest waiting ones are dropped to keep eight. So with five running, ten
        // more requests leave the last eight waiting.
        if (downloadingImageUrls.size() < 5) {
            imageDownloader.downloadWithoutCheck(url, view, l);
            downloadingImageUrls.add(new UrlAndImageView(url, view));
        } else {
            preDownloadImageUrls.add(new UrlAndImageView(url, view));
            while (preDownloadImageUrls.size() > 8) {
                preDownloadImageUrls.remove(0);
            }
        }
    }

    static class ViewHolder {
        TextView favoriteCount;
        TextView favoriteText;
        ImageView favoriteImg;
        int position;
        ToggleButton favoriteStared;
    }

    /**
     * Pairs a URL with the view it fills; the completion listener matches finished downloads by
     * this url.
     */
    private class UrlAndImageView {
        String url;
        ImageView view;

        public UrlAndImageView(String u, ImageView v) {
            this.url = u;
            this.view = v;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public ImageView getView() {
            return view;
        }

        public void setView(ImageView view) {
            this.view = view;
        }
    }
}
