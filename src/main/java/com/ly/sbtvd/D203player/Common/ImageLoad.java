/*
 * Loads a thumbnail from a Uri into an ImageView with Glide, sized from two dimension resources,
 * and shows the video drawable while loading, on error and when there is no source.
 */
package com.ly.sbtvd.D203player.Common;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ly.sbtvd.D203player.R;

import java.lang.ref.WeakReference;

public class ImageLoad {

    public static void displayVideoImage(Activity activity, Uri url, ImageView imageView) {
        final WeakReference<ImageView> iv = new WeakReference<ImageView>(imageView);
        ImageView image = iv.get();
        if (image != null) {
            DrawableTypeRequest<Uri> dtr = Glide.with(activity).load(url);
            // getDimension returns pixels as a float, and the cast drops the fraction before Glide
            // uses it as the target size.
            dtr.override((int) activity.getResources().getDimension(
                            R.dimen.d_90dp),
                    (int) activity.getResources().getDimension(
                            R.dimen.d_60dp));
            dtr.placeholder(R.drawable.video);
            dtr.error(R.drawable.video);
            dtr.fallback(R.drawable.video);
            // Nothing is written to disk, so each call loads from the Uri again. dontAnimate,
            // called after crossFade, replaces the fade with no animation.
            dtr.diskCacheStrategy(DiskCacheStrategy.NONE)// 不缓存至磁盘
                    .crossFade()
                    .dontAnimate()
                    .into(image);
        }
    }

}
