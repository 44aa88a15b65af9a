/*
 * Shows a message bar with one button. init finds or inflates the bar inside the activity's
 * content and sets its backdrop, and show fills in the text, wires the button and raises the bar
 * above its siblings. init must run before show, because show reads mContainer. Each call to show
 * replaces the button's click listener, so only the latest listener runs.
 */
package com.altaro.Other;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.altaro.R;
import com.altaro.Utilities;

/**
 * A bar at the bottom of the activity's content with a message and one button. The button hides
 * the bar, then calls the listener when there is one.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	private View mContainer;

	public static MessageBar getInstance(Activity activity) {
		return new MessageBar();
	}

	/** With backgroundDim the bar's container dims the whole screen behind the bar. */
	public void init(Activity activity, boolean backgroundDim) {
		// getContentView reuses an mbContainer already in the content, so repeated init calls
		// share one view.
		mContainer = Utilities.getContentView(activity, R.id.mbContainer, R.layout.messagebar);
		mContainer.setBackgroundColor(backgroundDim ? 0x99000000 : 0);
	}

	/** The icon is not drawn: every caller passes -1, none. */
	public void show(String message, String buttonText, int icon, final OnMessageClickListener listener) {
		TextView mButton = mContainer.findViewById(R.id.mbButton);

		((TextView) mContainer.findViewById(R.id.mbMessage)).setText(message);
		mButton.setText(buttonText);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContainer.setVisibility(View.GONE);

				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});

		mContainer.setVisibility(View.VISIBLE);
		mContainer.bringToFront();
	}
}
