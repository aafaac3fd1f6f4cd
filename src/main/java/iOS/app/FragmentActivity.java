/*
 * Support-library FragmentActivity variant of the iOS-style screen. It sets the theme and custom
 * title bar, and shows the current title in that bar. A back button labelled with the caller's
 * title finishes the activity. When no caller title arrived, the button is removed from the
 * layout. Launches write this title into the intent and play open transitions. Coming back after
 * onStop plays close transitions. Views are cached through soft references and looked up again
 * when cleared.
 */
package iOS.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import iOS.widget.Switcher;

import java.lang.ref.SoftReference;

import net.norteza.iOS.R;

public class FragmentActivity extends android.support.v4.app.FragmentActivity {

	/**
	 * Matches the key used by iOS.app.Activity, so titles pass between both base classes in either
	 * direction.
	 */
	private static final String PREVIOUS_TITLE = "iOS.Activity.previousActivityTitle";

	private SoftReference<TextView> titleBar = new SoftReference<TextView>(null);
	private SoftReference<Button> backButton;
	private boolean stopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_iOS);
		// Must precede content setup; the actual titlebar layout is attached later in
		// onAttachedToWindow.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void onAttachedToWindow()
	{
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		super.onAttachedToWindow();

		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ||
				!getWindow().getDecorView().isHardwareAccelerated())
			getWindow().setFormat(PixelFormat.RGB_565);

		final TextView titleBar = getTitleBar();
		titleBar.setText(super.getTitle());

		final Button buttonBack = getBackButton();
		String prevTitle = getIntent().getStringExtra(FragmentActivity.PREVIOUS_TITLE);
		// A null or empty extra means this screen was not launched through such a startActivity,
		// so there is nothing to go back to by label.
		if (prevTitle == null || prevTitle.length() == 0)
		{
			ViewGroup parent = (ViewGroup) buttonBack.getParent();
			parent.removeView(buttonBack);
		}
		else
		{
			buttonBack.setText(prevTitle);
			buttonBack.setVisibility(View.VISIBLE);
			buttonBack.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						FragmentActivity.this.finish();
					}
				}
			);
			titleBar.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						Button buttonBack = getBackButton();
						DisplayMetrics dm = getResources().getDisplayMetrics();
						// Width limit is the smaller of 100dp and the title's left edge less 13dp.
						// For example, at density 1.5 with the title at x=120px, that gives
						// min(120 - 20, 150) = 100px.
						int maxMaxWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm));
						int buttonMarginSide = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, dm));
						TextView titleBar = getTitleBar();
						buttonBack.setMaxWidth(Math.min(
							titleBar.getLeft() - buttonMarginSide,
							maxMaxWidth
						));

						// One-shot: unregistering keeps later layouts from recomputing the width.
						titleBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			);
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		TextView tv = getTitleBar();
		if (tv != null)
			tv.setText(title);
	}

	private TextView getTitleBar()
	{
		TextView tv = titleBar.get();
		if (tv == null)
		{
			tv = (TextView) findViewById(R.id.titlebar_text);
			titleBar = new SoftReference<TextView>(tv);
		}

		return tv;
	}

	private Button getBackButton()
	{
		Button button = (backButton == null ? null: backButton.get());
		if (button == null)
		{
			button = (Button) findViewById(R.id.navigation_back_button);
			backButton = new SoftReference<Button>(button);
		}

		return button;
	}

	@Override
	public void startActivity(Intent intent)
	{
		// The extra carries getTitle(), which the launched screen shows on its back button.
		intent.putExtra(FragmentActivity.PREVIOUS_TITLE, getTitle());
		super.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The flag set in onStop marks a return rather than the first start, and only then are
		// close transitions used.
		if (stopped)
		{
			stopped = false;
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopped = true;
	}

	@Override
	protected void onDestroy()
	{
		// Clears Switcher's static on/off cache on every destroy.
		Switcher.clearOnOffCache();
		super.onDestroy();
	}

}
