/*
 * Shows help as white text on a black full-screen scroll view. The activity leaves with the
 * hide_out/hide_in transition when the text is tapped or back is pressed.
 */
package com.rennerex.tsc;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HelpActivity extends Activity {

	ScrollView helpScroll;
	TextView helpText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helpScroll = new ScrollView(this);
		helpScroll.setBackgroundColor(Color.BLACK);
		helpText = new TextView(this);
		helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		helpText.setTextColor(Color.WHITE);
		helpText.setBackgroundColor(Color.BLACK);
		helpText.setText("TSC manual will be here");
		// Side padding from getXOnScreen with 16 of 2365; no top or bottom padding.
		helpText.setPadding(MainActivity.getXOnScreen(16, 2365), 0, MainActivity.getXOnScreen(16, 2365), 0);
		helpText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// overridePendingTransition applies to the exit only when called right after
				// finish, so this order matters.
				hideAnimateAfterFinish();
			}
		});
		// Stretches the text to at least the screen height, so a tap anywhere on screen reaches
		// its click listener.
		helpScroll.setFillViewport(true);
		helpScroll.addView(helpText, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		setContentView(helpScroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	private void hideAnimateAfterFinish() {
		overridePendingTransition(R.anim.hide_out, R.anim.hide_in);
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first, then the exit transition is set.
		super.onBackPressed();
		hideAnimateAfterFinish();
	}
}
