/*
 * Boolean preference shown as a switch row. The row starts from the value stored under key in
 * shared preferences, falling back to android:defaultValue. The switch's state is saved each time
 * its animation ends.
 */
package iOS.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import iOS.widget.ComplexAdapter;
import iOS.widget.Switcher;

public class CheckBoxPreference extends Preference {
    private boolean defValue;
    
    /**
     * Saving on animation end stores the switch's final position rather than an intermediate one.
     */
    private Switcher.OnAnimationEndListener switch_onAnimationEnd = new Switcher.OnAnimationEndListener() {
        @Override
        public void onAnimationEnd(Switcher sender) {
            CheckBoxPreference.this.persistBoolean(sender.isOn());
        }
    };

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.defaultValue });
            // Stays false when the attribute is absent, and also when attrs is null.
            defValue = a.getBoolean(0, false);
            a.recycle();
        }
    }
    
    @Override
    ComplexAdapter.Item createAdapterItem() {
        ComplexAdapter.ItemSwitcher item = new ComplexAdapter.ItemSwitcher();
        item.text = title;
        item.enabled = false;
        item.switchOn = manager.getSharedPreferences().getBoolean(key, defValue);
        item.onAnimationEndListener = switch_onAnimationEnd;
        item.hideImage();
        
        return item;
    }
}
