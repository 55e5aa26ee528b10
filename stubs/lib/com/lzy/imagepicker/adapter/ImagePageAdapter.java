// Stand-in for lzy ImagePicker's com.lzy.imagepicker.adapter.ImagePageAdapter (the library is not served from Maven
// Central): the pager adapter of the image preview screen, one page a picked image, drawn by the picker's image loader.
package com.lzy.imagepicker.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.util.ArrayList;

public class ImagePageAdapter extends PagerAdapter {
    protected Activity mActivity;
    private ArrayList<ImageItem> images;

    public ImagePageAdapter(Activity activity, ArrayList<ImageItem> images) {
        this.mActivity = activity;
        this.images = images == null ? new ArrayList<>() : images;
    }

    public void setData(ArrayList<ImageItem> images) {
        if (images != null) {
            this.images = images;
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mActivity);
        ImageItem item = images.get(position);
        if (ImagePicker.getInstance().getImageLoader() != null && item.getPath() != null) {
            ImagePicker.getInstance().getImageLoader().displayImagePreview(mActivity, item.getPath(), imageView,
                    container.getWidth(), container.getHeight());
        }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
