/*
 * List adapter that renders Item objects into one row layout, extended when each row is built with
 * optional switch, slider and right-hand image parts chosen by the adapter's USE_ flags. getView
 * reuses rows through a Holder kept as the view tag. For each item it then shows or hides every
 * part and rewrites the text view's RelativeLayout rules, because a recycled row still carries the
 * rules set for its previous item. Each Item's own bit flags decide whether its text and left
 * image appear, and tapping a switch writes the new state back into the item.
 */
package iOS.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import net.norteza.iOS.R;

public class ComplexAdapter extends ArrayAdapter<ComplexAdapter.Item> {
	
	/**
	 * Adapter-wide bits passed to the constructor. getView updates a part only when its bit is
	 * set; for example, USE_SWITCHER | USE_SLIDER equals 3.
	 */
	public static final int USE_SWITCHER = 1;
	public static final int USE_SLIDER = 1 << 1;
	public static final int USE_ADDITIONAL_IMAGE = 1 << 2;
	public static final int USE_HINT = 1 << 3;
	
	/**
	 * Left text margin in pixels, used when the left image is shown. It is 9 dp converted with the
	 * display density, so 18 px at density 2.0.
	 */
	private int textMarginLeft;
	
	private int flags = 0;
	
	public ComplexAdapter(Context context, List<Item> items, int flags) {
		// The layout id 0 is never used, because getView builds every row itself.
		super(context, 0, items);
		this.flags = flags;
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		textMarginLeft = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, dm));
	}
	
	/**
	 * Builds a fresh row from the base layout plus each flagged part. The switcher and
	 * additional-image layouts are attached straight to the root. The slider is added with
	 * explicit params that place it below the text view. Parts are attached only when the root is
	 * a ViewGroup.
	 */
	private View inflate() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.complex_list_item, null);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			if ((flags & USE_SWITCHER) != 0) {
				inflater.inflate(R.layout.complex_list_item_switcher, vg);
			}
			if ((flags & USE_SLIDER) != 0) {
				View view = inflater.inflate(R.layout.complex_list_item_slider, null);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, R.id.complex_list_item_text);
				vg.addView(view, lp);
			}
			if ((flags & USE_ADDITIONAL_IMAGE) != 0) {
				inflater.inflate(R.layout.complex_list_item_additional_image, vg);
			}
		}
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Item item = getItem(position);
		Holder holder = null;
		if (convertView != null) {
			Object tag = convertView.getTag();
			if (tag instanceof Holder)
				holder = (Holder)tag;
			// A recycled view without a Holder tag gets one wrapped around it. If that fails, the
			// view is discarded and a new row is inflated below.
			if (holder == null) {
				try {
					holder = new Holder(convertView);
				}
				catch (Throwable e) {
					convertView = null;
				}
			}
		}
		
		if (convertView == null) {
			convertView = inflate();
		}
		
		if (holder == null) {
			holder = new Holder(convertView);
			// Tagging the new row lets the next recycle of it reuse this Holder.
			convertView.setTag(holder);
		}
		
		convertView.setSelected(item.selected);
		
		if ((flags & USE_SWITCHER) != 0) {
			if (item instanceof ItemSwitcher) {
				final ItemSwitcher switcherItem = (ItemSwitcher)item;
				final Switcher switcher = holder.getSwitcher();
				switcher.setVisibility(View.VISIBLE);
				switcher.setOn(switcherItem.switchOn);
				switcher.setOrange(item instanceof ItemOrangeSwitcher);
				switcher.setEnabled(switcherItem.switchEnabled);
				// The listener is replaced on every bind, because the row may be recycled for
				// another item. Copying isOn into switchOn keeps the state correct when the row is
				// rebound after scrolling.
				switcher.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						switcherItem.switchOn = ((Switcher)v).isOn();
						if (switcherItem.onSwitchClickListener != null)
							switcherItem.onSwitchClickListener.onClick(v);
					}
				});
				switcher.setOnAnimationEndListener(switcherItem.onAnimationEndListener);
				TextView text = holder.getText();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)text.getLayoutParams();
				// Keeps long text from running under the switcher. The else branch clears the rule
				// with anchor 0 for rows that show no switcher.
				lp.addRule(RelativeLayout.LEFT_OF, R.id.complex_list_item_switcher);
				text.setLayoutParams(lp);
			}
			else {
				holder.getSwitcher().setVisibility(View.INVISIBLE);
				TextView text = holder.getText();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)text.getLayoutParams();
				lp.addRule(RelativeLayout.LEFT_OF, 0);
				text.setLayoutParams(lp);
			}
		}
		
		// Both branches set the margin and ALIGN_PARENT_LEFT, so a recycled row never keeps the
		// other branch's layout. Hidden image means zero margin; a shown image means
		// textMarginLeft.
		if ((item.flags & Item.FLAG_TEXT_HIDE_IMAGE) != 0) {
			holder.getImage().setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.getText().getLayoutParams();
			lp.leftMargin = 0;
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.getText().setLayoutParams(lp);
		}
		else {
			holder.getImage().setImageDrawable(item.image);
			holder.getImage().setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.getText().getLayoutParams();
			lp.leftMargin = textMarginLeft;
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			holder.getText().setLayoutParams(lp);
		}

		if ((flags & USE_SLIDER) != 0) {
			if (item instanceof ItemSlider) {
				final ItemSlider sliderItem = (ItemSlider)item;
				holder.getSliderContainer().setVisibility(View.VISIBLE);
				Slider slider = holder.getSlider();
				slider.setMinValue(sliderItem.sliderMin);
				slider.setMaxValue(sliderItem.sliderMax);
				slider.setValue(sliderItem.sliderValue);
				slider.setOnValueChangeListener(sliderItem.onValueChangeListener);
				slider.setOnTouchUpListener(sliderItem.onTouchUpListener);
				// Slider rows drop CENTER_VERTICAL from the text so it stays above the slider;
				// non-slider rows restore it below.
				if ((item.flags & Item.FLAG_USE_TEXT) != 0) {
					TextView text = holder.getText();
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)text.getLayoutParams();
					lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					holder.getText().setLayoutParams(lp);
				}
				holder.getSliderImageLeft().setImageDrawable(sliderItem.sliderImageLeft);
				holder.getSliderImageRight().setImageDrawable(sliderItem.sliderImageRight);
			}
			else {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.getText().getLayoutParams();
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				holder.getText().setLayoutParams(lp);
				holder.getSliderContainer().setVisibility(View.GONE);
			}
		}
		
		if ((flags & USE_ADDITIONAL_IMAGE) != 0) {
			if (item instanceof ItemAdditionalImage) {
				final ItemAdditionalImage imageItem = (ItemAdditionalImage)item;
				holder.getAdditionalImage().setImageDrawable(imageItem.imageRight);
				holder.getAdditionalImage().setVisibility(View.VISIBLE);
			}
			else {
				// GONE rather than INVISIBLE, so the row takes no space for an absent image.
				holder.getAdditionalImage().setVisibility(View.GONE);
			}
		}
		
		TextView text = holder.getText();
		// Text is shown by default, because FLAG_USE_TEXT starts set and only hideText clears it.
		if ((item.flags & Item.FLAG_USE_TEXT) != 0) {
			text.setText(item.text);
			text.setVisibility(View.VISIBLE);
		}
		else {
			text.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return getItem(position).enabled;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are whatever the caller stored; an Item whose id is never set reports 0.
		return getItem(position).id;
	}
	
	/**
	 * Caches child lookups for one row; each getter calls findViewById until it finds the view and
	 * then keeps it. A part that was not inflated, such as the switcher without USE_SWITCHER,
	 * comes back null, so getView touches only the parts whose flag is set.
	 */
	private static class Holder {
		private View v;
		private ImageView image;
		private TextView text;
		private Switcher switcher;
		private Slider slider;
		private ImageView sliderImageLeft;
		private ImageView sliderImageRight;
		private RelativeLayout sliderContainer;
		private ImageView additionalImage;
		
		public Holder(View v) {
			this.v = v;
		}
		
		public ImageView getImage() {
			if (image == null)
				image = (ImageView)v.findViewById(R.id.complex_list_item_image);
			return image;
		}
		
		public TextView getText() {
			if (text == null)
				text = (TextView)v.findViewById(R.id.complex_list_item_text);
			return text;
		}
		
		public Switcher getSwitcher() {
			if (switcher == null)
				switcher = (Switcher)v.findViewById(R.id.complex_list_item_switcher);
			return switcher;
		}
		
		public Slider getSlider() {
			if (slider == null)
				slider = (Slider)v.findViewById(R.id.complex_list_item_slider);
			return slider;
		}
		
		public ImageView getSliderImageLeft() {
			if (sliderImageLeft == null)
				sliderImageLeft = (ImageView)v.findViewById(R.id.complex_list_item_slider_image_left);
			return sliderImageLeft;
		}
		
		public ImageView getSliderImageRight() {
			if (sliderImageRight == null)
				sliderImageRight = (ImageView)v.findViewById(R.id.complex_list_item_slider_image_right);
			return sliderImageRight;
		}
		
		public RelativeLayout getSliderContainer() {
			if (sliderContainer == null)
				sliderContainer = (RelativeLayout)v.findViewById(R.id.complex_list_item_slider_container);
			return sliderContainer;
		}
		
		public ImageView getAdditionalImage() {
			if (additionalImage == null)
				additionalImage = (ImageView)v.findViewById(R.id.complex_list_item_additional_image);
			return additionalImage;
		}
	}
	
	/**
	 * Mutable data for one row. getView reads the fields on every bind, so changes appear when the
	 * row is next drawn.
	 */
	public static class Item {
		public boolean enabled = true;
		public boolean selected = false;
		public long id;
		public Drawable image;
		public String text;
		public Object tag;
		
		/**
		 * Per-item bits with values 1, 2 and 4; a new item starts with only FLAG_USE_TEXT set.
		 */
		private static final int FLAG_USE_TEXT = 1;
		private static final int FLAG_TEXT_HIDE_IMAGE = FLAG_USE_TEXT << 1;
		private static final int FLAG_USE_HINT = FLAG_USE_TEXT << 2;
		
		int flags = FLAG_USE_TEXT;
		
		public void hideImage() {
			flags |= FLAG_TEXT_HIDE_IMAGE;
		}
		
		public void hideText() {
			flags &= ~FLAG_USE_TEXT;
		}
		
		public void showHint() {
			flags |= FLAG_USE_HINT;
		}
	}

	/**
	 * switchOn is updated by the adapter's click listener, and switchEnabled is passed to the
	 * switcher on each bind.
	 */
	public static class ItemSwitcher extends Item {
		public boolean switchOn = false;
		public boolean switchEnabled = true;
		public View.OnClickListener onSwitchClickListener = null;
		public Switcher.OnAnimationEndListener onAnimationEndListener = null;
	}
	
	/**
	 * getView turns the switcher's orange style on only for this type.
	 */
	public static class ItemOrangeSwitcher extends ItemSwitcher {
	}
	
	/**
	 * Defaults give a 0 to 100 range starting at 50.
	 */
	public static class ItemSlider extends Item {
		public int sliderMin = 0;
		public int sliderMax = 100;
		public int sliderValue = 50;
		public Drawable sliderImageLeft;
		public Drawable sliderImageRight;
		public Slider.OnValueChangeListener onValueChangeListener = null;
		public Slider.OnTouchUpListener onTouchUpListener = null;
	}
	
	public static class ItemAdditionalImage extends Item {
		public Drawable imageRight;
	}
	
	/**
	 * The right-hand image appears only in an adapter created with USE_ADDITIONAL_IMAGE.
	 */
	public static class ItemNextIndicator extends ItemAdditionalImage {
		public ItemNextIndicator(Context ctx) {
			imageRight = ctx.getResources().getDrawable(R.drawable.table_next_selector);
		}
	}
	
	/**
	 * Item and its subclasses shown here do not override equals, so this finds the same instance;
	 * it returns -1 if the item was never added.
	 */
	public int findItem(Item item) {
		for (int i = 0, c = getCount(); i < c; ++i) {
			if (item.equals(getItem(i)))
				return i;
		}
		return -1;
	}
	
}
