/*
 * Pairs a view with lists of the image views, text views and buttons taken from it, so callers can
 * look them up once and reuse them. Each list starts empty and grows only through its add method,
 * in call order. The getters return the live lists, not copies.
 */
package com.gardevik.gmpp.bean;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ViewCache {

	private View mView;
	private List<ImageView> mImageViews = new ArrayList<ImageView>();
	private List<TextView> mTextViews = new ArrayList<TextView>();
	private List<Button> mButtons = new ArrayList<Button>();

	public ViewCache(View view) {
		mView = view;
	}

	public void addImageViews(ImageView imageViews) {
		this.mImageViews.add(imageViews);
	}

	public List<ImageView> getImageViews() {
		return mImageViews;
	}

	public void addTextViews(TextView textviews) {
		this.mTextViews.add(textviews);
	}

	public List<TextView> getTextViews() {
		return mTextViews;
	}

	public void addButtons(Button button) {
		this.mButtons.add(button);
	}

	public List<Button> getButtons() {
		return mButtons;
	}

}
