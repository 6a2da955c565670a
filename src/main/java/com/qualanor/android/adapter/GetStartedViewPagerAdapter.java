/*
 * Provides the onboarding tutorial pages for a ViewPager. Positions 0 to 2 each inflate their own
 * layout and set that layout's text in bold. Any other position reuses the first layout without
 * styling. Every page shows the image at the same index of imageResIds, and the page count is that
 * array's length.
 */
package com.qualanor.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualanor.android.R;

public class GetStartedViewPagerAdapter extends PagerAdapter {
    Context context;
    /**
     * One drawable id per page. Its length sets the page count, and each position indexes it
     * directly.
     */
    private int[] imageResIds;

    public GetStartedViewPagerAdapter(Context context, int[] imageResIds) {
        this.context = context;
        this.imageResIds = imageResIds;
    }

    @Override
    public int getCount() {
        return imageResIds.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself, so identity is enough to match a view to
        // its page key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView=null;

        Typeface typefaceBold = Typeface.createFromAsset(context.getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        switch (position)

        {
            case 0:
                itemView = layoutInflater.inflate(R.layout.viewpager_item_get_started_tutorial_1, container, false);
                TextView pager1Text = (TextView) itemView.findViewById(R.id.pager_1_text);
                pager1Text.setTypeface(typefaceBold);
                break;
            case 1:
                itemView = layoutInflater.inflate(R.layout.viewpager_item_get_started_tutorial_2, container, false);
                TextView pager2Text = (TextView) itemView.findViewById(R.id.pager_2_text);
                pager2Text.setTypeface(typefaceBold);
                break;
            case 2:
                itemView = layoutInflater.inflate(R.layout.viewpager_item_get_started_tutorial_3, container, false);
                TextView pager3Text = (TextView) itemView.findViewById(R.id.pager_3_text);
                pager3Text.setTypeface(typefaceBold);
                break;
            default:
                // Positions past 2 reuse the first tutorial layout and skip the bold text.
                itemView = layoutInflater.inflate(R.layout.viewpager_item_get_started_tutorial_1, container, false);
            break;
        }
        ImageView imageView = (ImageView) itemView.findViewById(R.id.getStartedImageview);
        imageView.setImageResource(imageResIds[position]);

        // The page must be added to the container before it is returned, because the pager expects
        // instantiateItem to have attached it.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Expects every page's root view to be a RelativeLayout. Any other root type would throw
        // ClassCastException here.
        container.removeView((RelativeLayout) object);
    }
}
