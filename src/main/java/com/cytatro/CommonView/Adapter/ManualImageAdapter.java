/*
 * A ViewPager adapter with one ImageView page per URL, each loaded by Picasso using the
 * application context; the pager creates and removes pages on demand.
 */
package com.cytatro.CommonView.Adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类用于多说明书详情轮播图片
 */
public class ManualImageAdapter extends PagerAdapter{

    private List<String> urls; //多说明书详情图片路径
    /**
     * Holds the pages currently attached: added in instantiateItem, removed in destroyItem.
     */
    private List<ImageView> views; //图片

    public ManualImageAdapter(List<String> urls){
        this.urls = urls;
        views = new ArrayList<>();
    }

    /**
     * 返回图片路径的个数
     * @return 返回所加载图片的总个数
     */
    @Override
    public int getCount(){
        // The URL list is kept by reference, so the page count follows later changes to it.
        return urls.size();
    }

    /**
     * 设置滑动的viewpager使用的view
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position){
        ImageView imageView = new ImageView(XdshApplication.getInstance());
        Picasso.with(XdshApplication.getInstance()).load(urls.get(position)).into(imageView);
        container.addView(imageView);
        views.add(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        container.removeView((View) object);
        views.remove(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object){
        // Each page's key object is its own ImageView, so identity comparison is enough.
        return view == object;
    }

}
