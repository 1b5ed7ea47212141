package com.rennerex.tsc;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener {

	RelativeLayout layout;
	TextView title,version,copyright,webpage,email;
	/**
	 * Sizes and margins are reference units, not pixels; they are only used after scaling through
	 * the MainActivity helpers.
	 */
	final int titleSize = 38, smallSize=28;
	final int bottomMargin = 132, topMargin = 20;
	final int leftMargin = 18;
	final int padding = 8;
	/**
	 * Opaque ARGB colour shared by the web and email link text.
	 */
	final int linkColor = 0xff8080ff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new RelativeLayout(this);
		layout.setBackgroundResource(R.drawable.about);
		layout.setOnClickListener(this);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = MainActivity.getYOnScreen(topMargin, 1327f);
		lp.leftMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
		title = new TextView(this);
		// An explicit id lets the BELOW and ABOVE rules of sibling views refer to this view, so
		// each id must stay unique within the layout.
		title.setId(1);
		title.setTextColor(Color.WHITE);
		// The size is already scaled to screen pixels, so COMPLEX_UNIT_PX keeps Android from
		// scaling it a second time as sp would.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(titleSize, 1327f));
		title.setText("RGB DMX Touchscreen");
		title.setTypeface(null, Typeface.BOLD);
		layout.addView( title, lp );

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, title.getId());
		lp.topMargin = MainActivity.getYOnScreen(padding, 1327f);
		lp.leftMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
		version = new TextView(this);
		version.setId(2);
		version.setTextColor(Color.WHITE);
		version.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(smallSize, 1327f));
		// If the package manager cannot find this app's own package, the version line is left
		// empty instead of failing the screen.
		try {
			String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			version.setText("v"+app_ver);
		}
		catch( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
			version.setText("");
		}
		layout.addView( version, lp );
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, version.getId());
		lp.topMargin = MainActivity.getYOnScreen(padding, 1327f);
		lp.leftMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
		copyright = new TextView(this);
		copyright.setId(3);
		copyright.setTextColor(Color.WHITE);
		copyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(smallSize, 1327f));
		copyright.setText("Copyright \ufffd 2013");
		layout.addView( copyright, lp );

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Anchored to the parent's bottom-right corner; the bottom margin lifts it clear of the
		// lower edge of the background.
		lp.bottomMargin = MainActivity.getYOnScreen(bottomMargin, 1327f);
		lp.rightMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		webpage = new TextView(this);
		webpage.setId(5);
		webpage.setTextColor(Color.WHITE);
		webpage.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(titleSize, 1327f));
		webpage.setText("http://www.vendor.example");
		// The auto-link mask turns the URL into a clickable span, and LinkMovementMethod is what
		// makes taps on that span open it.
		webpage.setAutoLinkMask(Linkify.WEB_URLS);
		webpage.setMovementMethod(LinkMovementMethod.getInstance());
		webpage.setLinkTextColor(linkColor);
		webpage.setPadding(0, MainActivity.getYOnScreen(padding, 1327f), 0, MainActivity.getYOnScreen(padding, 1327f));
		layout.addView( webpage, lp );

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A zero margin seats the email directly above the web link; the vertical padding on the
		// web link supplies the gap between them.
		lp.bottomMargin = MainActivity.getYOnScreen(0f, 1327f);
		lp.rightMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ABOVE, webpage.getId());
		email = new TextView(this);
		email.setId(4);
		email.setTextColor(Color.WHITE);
		email.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(titleSize, 1327f));
		email.setText("info@vendor.example");
		email.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
		email.setMovementMethod(LinkMovementMethod.getInstance());
		email.setLinkTextColor(linkColor);
		layout.addView( email, lp );

		// The whole content view gets a fixed size of 544 by 637 reference units, scaled like
		// every other measurement.
		ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(MainActivity.getXOnScreen(544f, 2365f), MainActivity.getYOnScreen(637f, 1327f));
		setContentView( layout, rlp );
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		// The same enter and exit animations are requested on both resume and pause, so opening
		// and closing look alike.
		overridePendingTransition(R.anim.open_anim, R.anim.exit_anim);
		super.onResume();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.open_anim, R.anim.exit_anim);
		super.onPause();
	}
}
