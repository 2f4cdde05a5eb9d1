// Stand-in for the Google Mobile Ads banner view: a plain solid box; it fetches and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}
	
	/**
	 * The banner "loads" at once and shows.
	 */
	public void loadAd(AdRequest request) {
		setVisibility(VISIBLE);
	}
	
	public void pause() {
	}
	
	public void resume() {
	}
	
	public void destroy() {
	}
}
