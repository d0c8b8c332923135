package com.calvibex.chaduoduo.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Endless banner pager: page n shows views[n % views.length]. The same view serves many pages, so
 * destroyItem removes a view only while it still belongs to the page being destroyed (after a
 * jump, or with one or two images, a newer page may have taken it already). A single image is
 * one page: as its own neighbour it would be laid out on the page before the one shown.
 */
public class MyViewPageAdapter extends PagerAdapter {
	private ImageView[] views;
	/**
	 * pageOfView[i] is the page that most recently instantiated views[i].
	 */
	private int[] pageOfView;

	public MyViewPageAdapter(ImageView[] views) {
		this.views = views;
		pageOfView = new int[views.length];
	}

	@Override
	public int getCount() {
		// With two or more images, Integer.MAX_VALUE pages make the banner practically endless.
		// Positions wrap by modulo.
		return views.length == 1 ? 1 : Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = views[position % views.length];
		// The view may still sit in the container for another page. A view can have only one
		// parent, so it is detached first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		pageOfView[position % views.length] = position;
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Example with two images: pages 4 and 6 both use views[0]. If page 6 has taken it,
		// destroying page 4 finds pageOfView[0] == 6 and leaves the view in place.
		if (pageOfView[position % views.length] == position) {
			container.removeView((View) object);
		}
	}
}
