/*
 * Binds each recent article in the given list to a row showing its topic, title, source, release
 * time, text, optional picture and like count, and wires the row's clicks. Tapping the topic image
 * or name opens Topic, the picture opens ArticleImageBrowse, and the rest of the row opens
 * ArticleReading. The like area toggles the like through ZhiYueAPI and updates the row in place.
 * Topic images go straight to the image downloader. Article pictures go through a queue that
 * downloads one at a time and keeps at most three waiting. Because convertView may be a recycled
 * row from another article, getView sets the row's state again on each call.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoRecentArticle;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.LinkedList;

public class FavoriteRecentListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    protected ZhiYueAPI api;
    private ImageDownloader imageDownloader;
    /**
     * The caller's list, stored without copying. The like handler changes its articles in place,
     * so a later getView for the same position shows the updated like state.
     */
    ArrayList<VoRecentArticle> articles;
    /**
     * Pending article-picture requests. The head entry is the one being downloaded and stays in
     * the list until its completion callback removes it, which is how downloadingImage tells
     * whether a download is in flight.
     */
    LinkedList<UrlAndImageView> downloadingImageUrls;
    /**
     * One Toast reused for every message from this adapter, so a new result replaces the text of
     * the toast on screen instead of queueing another one.
     */
    private Toast frecentToast;

    /**
     * Completion listener passed to downloadWithoutCheck; downloadingImage replaces it each time
     * it starts a new run of downloads.
     */
    ImageDownloader.OnImageDownloadCompleteListener l;

    public FavoriteRecentListAdapter(final Context context, ArrayList<VoRecentArticle> recent) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        api = new ZhiYueAPI(context);
        imageDownloader = new ImageDownloader(mContext);
        articles = recent;
        downloadingImageUrls = new LinkedList<UrlAndImageView>();
        frecentToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        // Placeholder that ignores completions until downloadingImage installs the listener that
        // drives the queue.
        l = new ImageDownloader.OnImageDownloadCompleteListener() {
            @Override
            public void onImageDownloadCompleted(String url, Bitmap bitmap) {

            }
        };
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown instead of failing.
        return articles != null ? articles.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the article; code that needs the article reads articles
        // directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Indexes the list directly, so position must be below getCount, and the list must be
        // non-null whenever rows exist.
        final VoRecentArticle relateArticle = articles.get(position);
        // Reuses the recycled row when one is given, so each piece of view state below must be set
        // on every call or it would keep the previous article's values.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.favorites_recent_item, null);
        final ImageView topicImg = (ImageView) convertView.findViewById(R.id.favorites_recent_topic_image);

        // Shows the default picture until the topic image download fills the view.
        topicImg.setImageResource(R.drawable.default_image_90);
        topicImg.setTag(R.id.tag_need_corner_bitmap, mContext
                .getString(R.string.cornered));
        final TextView topicName = (TextView) convertView.findViewById(R.id.favorites_recent_topic_name);
        final TextView articleTitle = (TextView) convertView.findViewById(R.id.favorites_recent_name);
        TextView articleContent = (TextView) convertView.findViewById(R.id.favorites_recent_content);
        final TextView articleReleaseTime = (TextView) convertView.findViewById(R.id.favorites_recent__release_time);
        final TextView sourceName = (TextView) convertView.findViewById(R.id.favorites_recent_source);
        final TextView articleLikedCount = (TextView) convertView.findViewById(R.id.favorites_recent_liked_count);
        FrameLayout likedImg = (FrameLayout) convertView.findViewById(R.id.favorites_recent_likedimg);
        final ImageView articleImg = (ImageView) convertView.findViewById(R.id.favorites_recent_image);
        // Both the topic image and the topic name open the Topic screen for this article's topic,
        // with "haveFavorited" set to "1".
        topicImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Topic.class);
                Bundle bundle = new Bundle();
                bundle.putString("topicId", relateArticle.getTopic().getId());
                bundle.putString("haveFavorited", "1");
                bundle.putString("topicName", relateArticle.getTopic()
                        .getName());
                bundle.putString("topicImageId", relateArticle.getTopic()
                        .getImageId());
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });
        topicName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Topic.class);
                Bundle bundle = new Bundle();
                bundle.putString("topicId", relateArticle.getTopic().getId());
                bundle.putString("haveFavorited", "1");
                bundle.putString("topicName", relateArticle.getTopic()
                        .getName());
                bundle.putString("topicImageId", relateArticle.getTopic()
                        .getImageId());
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });
        articleImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the picture browser with a one-element list holding this article's image
                // id, starting at index 0, and a share text of the title followed by "...".
                Intent intent = new Intent(mContext, ArticleImageBrowse.class);
                Bundle bundle = new Bundle();
                ArrayList<String> imageIds = new ArrayList<String>();
                imageIds.add(relateArticle.getImageId());
                bundle.putStringArrayList("imageIds", imageIds);
                bundle.putString("articleId", relateArticle.getId());
                bundle.putInt("curImagePosition", 0);
                bundle.putString("shareString", relateArticle.getTitle()
                        + "...");
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        articleTitle.setText(relateArticle.getTitle());
        articleReleaseTime.setText(relateArticle.getReleaseTime());
        // Prefixes the source name with the source_from string. getSource() and getTopic() must
        // return non-null for every article, or binding throws.
        sourceName.setText(mContext.getResources().getString(R.string.source_from)
                + relateArticle.getSource().getName());
        topicName.setText(relateArticle.getTopic().getName());

        articleContent.setText(relateArticle.getContent());

        // The like flag is read once here to pick the icon. The click handler re-reads
        // relateArticle.getLike(), so it sees changes made by earlier clicks.
        final int liked = relateArticle.getLike();
        final String articleId = relateArticle.getId();

        // With a like count of zero, the empty icon shows and the count is hidden. Otherwise the
        // icon depends on the like flag (1 gives the liked icon, anything else the unliked one)
        // and the count is shown. For example, 3 likes with a flag of 0 gives icon_article_like2
        // and the text "3".
        articleLikedCount.setVisibility(View.VISIBLE);
        if (relateArticle.getLikesCount() == 0) {
            likedImg.setBackgroundResource(R.drawable.icon_article_like0);
            articleLikedCount.setVisibility(View.INVISIBLE);
        } else if (relateArticle.getLikesCount() != 0) {
            if (liked == 1) {
                likedImg.setBackgroundResource(R.drawable.icon_article_liked);
                articleLikedCount.setText(String.valueOf(
                        relateArticle.getLikesCount()));
            } else {
                likedImg.setBackgroundResource(R.drawable.icon_article_like2);
            }
            articleLikedCount.setText(String.valueOf(relateArticle
                    .getLikesCount()));
            articleLikedCount.setVisibility(View.VISIBLE);
        }

        // The icon and count are looked up from the clicked container, so both views must sit
        // inside favorites_recent_like_container.
        convertView.findViewById(R.id.favorites_recent_like_container)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Chooses the action from the article's current flag: 0 sends a like,
                        // anything else sends a reset.
                        if (relateArticle.getLike() == 0) {
                            if (api.likeArticle(articleId)) {
                                String likeResultText = mContext
                                        .getString(R.string.article_liked);
                                String likeResultSharedText = mContext
                                        .getString(R.string.article_liked_shared);

                                GlobalSettings globalSetting = new GlobalSettings(
                                        mContext);
                                // When the like-sync setting is "1", the toast uses the
                                // shared-like text; otherwise it uses the plain liked text.
                                if (globalSetting.getLikeSync().equals("1")) {
                                    frecentToast
                                            .setText(likeResultSharedText);
                                    frecentToast.show();
                                } else {
                                    frecentToast
                                            .setText(likeResultText);
                                    frecentToast.show();
                                }
                                v.findViewById(R.id.favorites_recent_likedimg)
                                        .setBackgroundResource(
                                                R.drawable.icon_article_liked);
                                // After a successful like, the article object, the stored like
                                // flag and the row are updated together. For example, a count of 4
                                // becomes 5 and is shown.
                                relateArticle.setLike(1);
                                relateArticle.setLikesCount(relateArticle
                                        .getLikesCount() + 1);
                                api.setStoredArticleLike(relateArticle.getId(),
                                        true);
                                ((TextView) v
                                        .findViewById(R.id.favorites_recent_liked_count))
                                        .setText(relateArticle.getLikesCount()
                                                + "");

                                v.findViewById(R.id.favorites_recent_liked_count)
                                        .setVisibility(View.VISIBLE);
                            } else {
                                // On failure only the toast changes; the article, the stored flag
                                // and the row stay as they were.
                                frecentToast
                                        .setText(mContext
                                                .getString(R.string.article_like_failed));
                                frecentToast.show();
                            }
                        } else {
                            // On a successful reset, the count drops by one and the display
                            // follows the same zero rule as binding. For example, a count of 1
                            // becomes 0, shows icon_article_like0 and hides the count.
                            if (api.resetArticle(articleId)) {
                                frecentToast
                                        .setText(mContext
                                                .getString(R.string.article_reset));
                                frecentToast.show();
                                v.findViewById(R.id.favorites_recent_likedimg)
                                        .setBackgroundResource(
                                                R.drawable.icon_article_like2);
                                relateArticle.setLike(0);
                                relateArticle.setLikesCount(relateArticle
                                        .getLikesCount() - 1);
                                api.setStoredArticleLike(relateArticle.getId(),
                                        false);
                                relateArticle.setLike(0);

                                if (relateArticle.getLikesCount() == 0) {
                                    v.findViewById(
                                            R.id.favorites_recent_likedimg)
                                            .setBackgroundResource(
                                                    R.drawable.icon_article_like0);
                                    v.findViewById(
                                            R.id.favorites_recent_liked_count)
                                            .setVisibility(View.INVISIBLE);
                                } else {
                                    v.findViewById(
                                            R.id.favorites_recent_likedimg)
                                            .setBackgroundResource(
                                                    R.drawable.icon_article_like2);
                                    ((TextView) v
                                            .findViewById(R.id.favorites_recent_liked_count))
                                            .setText(relateArticle
                                                    .getLikesCount() + "");
                                    v.findViewById(R.id.favorites_recent_liked_count)
                                            .setVisibility(View.VISIBLE);
                                }
                            } else {
                                frecentToast
                                        .setText(mContext
                                                .getString(R.string.article_reset_failed));
                                frecentToast.show();
                            }
                        }
                    }
                });
        // Clears any picture left on a recycled row and shows the placeholder background until the
        // queued download sets the image.
        articleImg.setImageBitmap(null);
        articleImg.setBackgroundResource(R.color.favorite_recent_backgroud);
        // The topic image uses size code "1" and goes straight to download, outside the
        // one-at-a-time queue.
        imageDownloader.download(
                ZhiYueAPI.generateImageUrl(relateArticle.getTopic().getImageId(),
                        "1"), topicImg);

        final String articleImageId = relateArticle.getImageId();
        // An article has a picture only if its image id is non-null, non-empty and not the text
        // "null". Otherwise the picture block is set to GONE, so it takes no space.
        if (articleImageId != null && !articleImageId.equals("")
                && !articleImageId.equals("null")) {
            // The aspect ratio defaults to 1 and stays 1 when getImgRatio() cannot be parsed as a
            // float, including when it is null, which gives a square picture.
            float imgRatio = 1;
            try {
                imgRatio = Float.valueOf(relateArticle.getImgRatio());
            } catch (Exception e) {
            }
            // Height is 100/320 of the screen width, and width is height times the ratio,
            // truncated. On a 720-pixel-wide screen the height is 225, and a ratio of 1.5 gives a
            // width of 337.
            int imgHeight = ImageDownloader.metrics.widthPixels * 100 / 320;
            int imgWidth = (int) (imgHeight * imgRatio);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imgWidth, imgHeight);
            articleImg.setLayoutParams(params);

            convertView.findViewById(R.id.favorites_recent_image_layout)
                    .setVisibility(View.VISIBLE);
            articleImg.setTag(R.id.tag_favrecent_imageurl, ZhiYueAPI
                    .generateImageUrl(relateArticle.getImageId(), "2"));

            articleImg.setTag(R.id.tag_which_image, "favorite_recent_image");

            downloadingImage(ZhiYueAPI.generateImageUrl(relateArticle.getImageId(),
                    "2"), articleImg);
        } else {
            convertView.findViewById(R.id.favorites_recent_image_layout)
                    .setVisibility(View.GONE);
        }

        final String relateArticleId = relateArticle.getId();
        // Tapping anywhere else on the row opens ArticleReading with this article's id.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ArticleReading.class);
                Bundle bundle = new Bundle();
                bundle.putString("articleId", relateArticleId);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    // Downloads one image at a time; queued requests start as each one completes.
    private void downloadingImage(String url, ImageView view) {

        // An empty queue means nothing is downloading. In that case the request becomes the head,
        // a new listener is installed and the download starts now. Otherwise the request only
        // joins the tail.
        if (downloadingImageUrls.size() == 0) {
            downloadingImageUrls.add(new UrlAndImageView(url, view));
            l = new ImageDownloader.OnImageDownloadCompleteListener() {

                @Override
                public void onImageDownloadCompleted(String url, Bitmap bitmap) {

                    // Removes the head, which is the download that just finished.
                    if (downloadingImageUrls.size() > 0) {
                        downloadingImageUrls.remove(0);
                    }
                    // If nothing is left, the chain stops, and the next downloadingImage call sees
                    // an empty queue and starts a new run.
                    if (downloadingImageUrls.size() > 0) {
                        // Drops the oldest waiting requests until at most three remain, then
                        // starts the new head with the same listener. Example: with A in flight
                        // and B, C, D, E queued, A finishing leaves B, C, D, E, then B is dropped
                        // and C starts.
                        while (downloadingImageUrls.size() > 3) {
                            downloadingImageUrls.remove(0);
                        }
                        imageDownloader.downloadWithoutCheck(
                                downloadingImageUrls.get(0).getUrl(),
                                downloadingImageUrls.get(0).getView(), l);
                        return;
                    }
                }

            };
            imageDownloader.downloadWithoutCheck(url, view, l);
        } else {
            downloadingImageUrls.add(new UrlAndImageView(url, view));
        }
    }

    /**
     * Pairs a picture URL with the view it should fill, as one entry of the download queue.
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
