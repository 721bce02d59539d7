/*
 * onMeasure ignores both measure specs and the video's own size. It always reports the width and
 * height given at construction, so neither the parent's limits nor the video's aspect ratio affect
 * the layout.
 */
package com.evtetec.common.customcontrols;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView laid out at the given size, whatever the video's own size.
 */
public class StretchVideoView extends VideoView {
	private int mWidth;
	private int mHeight;

	public StretchVideoView(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}
}
