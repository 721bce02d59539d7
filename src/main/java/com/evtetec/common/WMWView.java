/*
 * A View whose only drawing is a fixed solid background colour, set once in the constructor.
 */
package com.evtetec.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The view the game engine draws into. The engine is not part of this project, so it shows a
 * plain background.
 */
public class WMWView extends View {

	public WMWView(Context context, String packageName) {
		super(context);
		setBackgroundColor(Color.rgb(30, 70, 120));
	}
}
