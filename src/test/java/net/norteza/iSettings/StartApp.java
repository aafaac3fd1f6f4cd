/*
 * Lists MainActivity's rows on the console, group by group, and writes a PNG of the window.
 * start() prints the title, then walks the container's children, each a FixedListView, and
 * describe() turns each row into its text plus a switch state or slider value.
 */
package net.norteza.iSettings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import iOS.widget.FixedListView;
import iOS.widget.Slider;
import iOS.widget.Switcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: runs MainActivity as Android would, prints its screen and saves it as target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h900dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Screen.start();

		System.out.println(((TextView) activity.findViewById(R.id.titlebar_text)).getText());
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
		for (int i = 0; i < container.getChildCount(); ++i) {
			// Every child of the container is cast to FixedListView, so a child of any other type
			// fails the run.
			FixedListView list = (FixedListView) container.getChildAt(i);
			System.out.println("--");
			for (int j = 0; j < list.getChildCount(); ++j)
				System.out.println("  " + describe(list.getChildAt(j)));
		}

		// The path is relative to the directory the test runs in.
		Screen.save(activity, "target/screen.png");
	}

	private static String describe(View row) {
		StringBuilder s = new StringBuilder();
		TextView text = (TextView) row.findViewById(R.id.complex_list_item_text);
		// A row whose text is hidden is shown as "(slider)".
		s.append(text.getVisibility() == View.VISIBLE ? text.getText() : "(slider)");
		Switcher switcher = (Switcher) row.findViewById(R.id.complex_list_item_switcher);
		// A switch is reported only when it is present and visible.
		if (switcher != null && switcher.getVisibility() == View.VISIBLE)
			s.append(switcher.isOn() ? " [on]" : " [off]");
		View slider = row.findViewById(R.id.complex_list_item_slider_container);
		// Visibility of the slider's container decides; the value is read from the slider inside
		// it.
		if (slider != null && slider.getVisibility() == View.VISIBLE)
			s.append(" [" + ((Slider) row.findViewById(R.id.complex_list_item_slider)).getValue() + "]");
		return s.toString();
	}
}
