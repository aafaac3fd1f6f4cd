/*
 * Base preference: reads title, key and summary from XML attributes and turns itself into a list
 * row for the preference UI. manager and onClickListener are package-private and are set by code
 * in this package. manager must be set before persistBoolean is called, because it reads shared
 * preferences through it.
 */
package iOS.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import iOS.widget.ComplexAdapter;

public class Preference {
    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }
    
    protected Context ctx;
    protected String title;
    protected String key;
    protected String summary;
    PreferenceManager manager;
    OnPreferenceClickListener onClickListener;
    
    public Preference(Context context, AttributeSet attrs) {
        ctx = context;
        
        if (attrs != null) {
            // The attribute order here matches the getString indices 0, 1 and 2; any missing
            // attribute reads as null.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.title, android.R.attr.key, android.R.attr.summary });
            title = a.getString(0);
            key = a.getString(1);
            summary = a.getString(2);
            a.recycle();
        }
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getKey() {
        return key;
    }
    
    public Context getContext() {
        return ctx;
    }
    
    public String getSummary() {
        return summary;
    }
    
    /**
     * A plain text row with no image. Subclasses return other item types, and groups return null
     * to add no row.
     */
    ComplexAdapter.Item createAdapterItem() {
        ComplexAdapter.Item item = new ComplexAdapter.Item();
        item.text = title;
        item.hideImage();
        
        return item;
    }
    
    protected boolean persistBoolean(boolean value) {
        SharedPreferences pref = manager.getSharedPreferences();
        // Defaulting to !value makes a missing key read as different, so the first value is always
        // written.
        boolean oldValue = pref.getBoolean(key, !value);
        
        if (oldValue == value) {
            return true;
        }
        
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        commit(edit);
        
        // Returns true in both cases, including when nothing changed.
        return true;
    }
    
    @SuppressLint("NewApi")
    private static void commit(SharedPreferences.Editor edit) {
        // apply writes asynchronously and exists from API 9 (Gingerbread); older versions fall
        // back to a synchronous commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        } else {
            edit.commit();
        }
    }
    
    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        this.onClickListener = listener;
    }
}
