package com.evtavia.stars.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evtavia.stars.R;
import com.evtavia.stars.utils.ImageViewZoom;
import com.evtavia.stars.utils.MediaFileUtils;
import com.brivania.common.Logger;

import java.lang.ref.WeakReference;

public class ImageDetailFragment extends Fragment {
    private int mImageNum;

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageDetailFragment() {
    }

    /**
     * Factory method to generate a new instance of the fragment given an image number.
     *
     * @param imageNum The image number within the list of available images
     * @return A new instance of ImageDetailFragment with imageNum extras
     */
    public static ImageDetailFragment newInstance(int imageNum) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putInt("resId", imageNum);
        f.setArguments(args);
        return f;
    }

    /***
     * Always allows new work to be started for the image view.
     */
    public static boolean cancelPotentialWork(String url, ImageView imageView) {
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     * null if there is no such task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Reads the image number from the arguments, use the convenience factory method
     * {@link ImageDetailFragment#newInstance(int)} to create this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageNum = getArguments() != null ? getArguments().getInt("resId") : -1;
    }

    /**
     * Inflate the layout containing the zoomable image view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.media_full_view, container, false);
        v.setBackgroundColor(Color.BLACK);
        final ImageViewZoom imageViewZoom = v.findViewById(R.id.gallery_imageView);
        if(PicFullViewActivity.sImages[mImageNum].endsWith(".gif")) {
            Glide.with(getContext())
                    .load(PicFullViewActivity.sImages[mImageNum])
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .error(R.drawable.empty))
                    .placeholder(R.drawable.empty).into(imageViewZoom);
        }
        else {
            loadBitmap(PicFullViewActivity.sImages[mImageNum], imageViewZoom);
            imageViewZoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageViewZoom.setAdjustViewBounds(false);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void loadBitmap(String imgUrl, ImageView imageView) {
        Logger.d("loadBitmap", imgUrl);
        final Bitmap placeholder = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.black_box);
            if (cancelPotentialWork(imgUrl, imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), placeholder, task);
                imageView.setImageDrawable(asyncDrawable);
                task.execute(imgUrl);
            }
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... imgUrl) {
            try {
                return MediaFileUtils.getFullViewPic(imgUrl[0], getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
