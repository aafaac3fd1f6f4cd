/*
 * Checks that RoundedFixedListView draws its rows inside a rounded grey border with transparent
 * corners. The rows sit on the background colour given in the layout attributes, or on one set
 * later through setBackgroundDrawable.
 */
package iOS.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import java.util.Vector;

import net.norteza.iSettings.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedFixedListViewTest {

	@Test
	public void rowsStandOnTheLayoutsOrASetBackgroundColourInsideRoundedGrayBorder() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Vector<ComplexAdapter.Item> items = new Vector<ComplexAdapter.Item>();
		for (int i = 0; i < 2; ++i) {
			ComplexAdapter.Item item = new ComplexAdapter.Item();
			item.text = "Row " + i;
			items.add(item);
		}
		RoundedFixedListView list = new RoundedFixedListView(activity,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "#ff336699").build());
		list.setAdapter(new ComplexAdapter(activity, items, 0));
		activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Screen.settle(activity, 100);

		Bitmap bitmap = Screen.picture(list);
		// 20 px in from the right edge lies clear of the corner curve. There, y 0 falls on the
		// border and y 20 falls inside it.
		int right = list.getWidth() - 20;
		// The top-left corner pixel lies outside the rounding and stays fully transparent.
		assertEquals(0, bitmap.getPixel(0, 0));
		int border = bitmap.getPixel(right, 0);
		// The border is a grey near 0xAB: red within 2 of it, and blue equal to red.
		assertEquals(0xAB, Color.red(border), 2);
		assertEquals(Color.red(border), Color.blue(border));
		assertEquals(0xFF336699, bitmap.getPixel(right, 20));

		// A new drawable must change both what getBackground returns and the colour painted inside
		// the border.
		list.setBackgroundDrawable(new ColorDrawable(0xFF996633));
		assertEquals(0xFF996633, ((ColorDrawable) list.getBackground()).getColor());
		assertEquals(0xFF996633, Screen.picture(list).getPixel(right, 20));
	}
}
