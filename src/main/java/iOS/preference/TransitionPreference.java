/*
 * Preference displayed as a ComplexAdapter row that shows its title, hides the left image and sets
 * the next-indicator drawable as its right-hand image.
 */
package iOS.preference;

import android.content.Context;
import android.util.AttributeSet;

import iOS.widget.ComplexAdapter;

public class TransitionPreference extends Preference {

	public TransitionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	ComplexAdapter.Item createAdapterItem() {
		ComplexAdapter.Item item = new ComplexAdapter.ItemNextIndicator(ctx);
		item.text = title;
		item.hideImage();
		return item;
	}

}
