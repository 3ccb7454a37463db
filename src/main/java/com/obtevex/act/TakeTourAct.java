package com.obtevex.act;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.obtevex.utils.MyConstants;
import com.obtevex.utils.UtilFunction;

/**
 * The tour: the slides of MyConstants.SLIDES_IMG_IDS in order. Next moves on and finishes after
 * the last slide; Skip finishes at once. Settings starts it (extra "setting"), so finishing
 * returns to the settings screen.
 */
public class TakeTourAct extends Activity implements OnClickListener {
	ImageView slideIv;
	Button nextBtn, skipBtn;
	int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_tour);
		slideIv = (ImageView) findViewById(R.id.slide_iv);
		nextBtn = (Button) findViewById(R.id.next_btn);
		UtilFunction.ButtonTypeFace(nextBtn, getAssets());
		nextBtn.setOnClickListener(this);
		skipBtn = (Button) findViewById(R.id.skip_btn);
		UtilFunction.ButtonTypeFace(skipBtn, getAssets());
		skipBtn.setOnClickListener(this);
		showSlide();
	}

	void showSlide() {
		slideIv.setImageResource(MyConstants.SLIDES_IMG_IDS[position]);
		// On the last slide Next reads Done.
		nextBtn.setText(position == MyConstants.SLIDES_IMG_IDS.length - 1 ? R.string.tour_done : R.string.tour_next);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_btn:
			if (position < MyConstants.SLIDES_IMG_IDS.length - 1) {
				position++;
				showSlide();
			} else {
				finish();
			}
			break;
		case R.id.skip_btn:
			finish();
			break;
		}
	}
}
