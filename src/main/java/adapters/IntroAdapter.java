/*
 * Supplies ViewPager pages for the intro screens, one for each Intro entry, each showing a title,
 * a description and a picture. instantiateItem builds a page view, adds it to the container and
 * returns it as the page key. isViewFromObject matches on that same view, and destroyItem removes
 * the view when the pager drops the page.
 */
package adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import application.G;

import java.util.ArrayList;

import me.axbox.app.R;

import models.Intro;

public class IntroAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<Intro> intros;
    /**
     * Overwritten by every instantiateItem call, so these fields hold only the most recently built
     * page's views.
     */
    private ImageView pictureView;
    private TextView titleView;
    private TextView descriptionView;

    public IntroAdapter(Context context, ArrayList<Intro> intros) {
        this.context = context;
        this.intros=intros;
    }

    @Override
    public int getCount() {
        return intros.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view.equals(o);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root params are not applied until the
        // container adds the view.
        View view =layoutInflater.inflate(R.layout.item_intro, null);
        pictureView=view.findViewById(R.id.imgIntroduce);
        titleView=view.findViewById(R.id.txtTitle);
        descriptionView=view.findViewById(R.id.txtIntroduce);

        titleView.setText(intros.get(position).getTitle());
        descriptionView.setText(intros.get(position).getDescription());
        // getPicUrl is passed to setImageResource, so it holds a drawable resource id rather than
        // a location.
        pictureView.setImageResource(intros.get(position).getPicUrl());
        // The picture's height is forced to G.screenWidth, overriding whatever height the layout
        // file gives it.
        pictureView.getLayoutParams().height=G.screenWidth;

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
