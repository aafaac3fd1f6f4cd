/*
 * Builds a preference UI by hand inside a vertical layout. addPreferencesFromResource loads a
 * screen into a PreferenceManager. renderPreferenceScreen then adds, for each top-level category,
 * an optional title and a FixedListView whose rows come from the children's createAdapterItem,
 * each row tagged with its Preference. A tap reads that tag and calls the preference's click
 * listener. onResume resumes the lists after the activity transition time, and onPause cancels
 * that pending step. onCreate must run before addPreferencesFromResource, because it creates the
 * layout and the manager.
 */
package iOS.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import iOS.app.Fragment;
import iOS.widget.ComplexAdapter;
import iOS.widget.FixedListView;
import iOS.widget.TextView;

import java.util.Vector;

import net.norteza.iOS.R;

public abstract class PreferenceFragment extends Fragment {
    private LinearLayout container;
    private PreferenceManager prefManager;
    /**
     * Created on the thread that builds the fragment; used only for the delayed resume of the
     * lists.
     */
    private Handler handler = new Handler();
    
    private FixedListView.OnItemClickListener listView_onItemClick = new FixedListView.OnItemClickListener() {
        @Override
        public void onItemClick(FixedListView sender, View view, int position, long id) {
            ComplexAdapter adapter = (ComplexAdapter) sender.getAdapter();
            ComplexAdapter.Item item = adapter.getItem(position);
            
            // The list is paused on such a row; the delayed task posted in onResume resumes it.
            if (item instanceof ComplexAdapter.ItemNextIndicator) {
                sender.pause();
            }
            
            // Every row gets its Preference as its tag during rendering, so this cast holds for
            // any row.
            Preference pref = (Preference) item.tag;
            
            if (pref.onClickListener != null) {
                // The listener's return value is ignored.
                pref.onClickListener.onPreferenceClick(pref);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prefManager = new PreferenceManager(getActivity());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dp to pixels; at density 2.0, 9 dp becomes 18 px.
        int _9dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, dm));
        int _10dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm));
        
        container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(_9dp, _10dp, _9dp, _10dp);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The given inflater and parent are ignored; the same layout built in onCreate is returned
        // each time.
        return this.container;
    }
    
    /**
     * Each call appends new views after any already shown and does not clear earlier ones.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        prefManager.setPreferenceScreen(preferencesResId);
        
        renderPreferenceScreen();
    }
    
    private void renderPreferenceScreen() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int _1dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        int _7dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, dm));
        int _9dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, dm));
        int _10dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm));
        
        PreferenceScreen prefScreen = prefManager.getPreferenceScreen();
        int c = prefScreen.getPreferenceCount();
        
        for (int i = 0; i < c; ++i) {
            Preference pref = prefScreen.getPreference(i);
            LinearLayout.LayoutParams lp;
            
            // Only categories at the top level are rendered; any other top-level preference gets
            // no view.
            if (pref instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory)pref;
                String title = category.getTitle();
                
                if (title != null && title.length() != 0) {
                    TextView textTitle = new TextView(getActivity());
                    textTitle.setText(title);
                    textTitle.setTextAppearance(getActivity(), R.style.PreferenceCategoryTitleTextAppearance);
                    // A one-pixel white shadow drawn below the title text.
                    textTitle.setShadowLayer(1, 0, +_1dp, 0xFFFFFFFF);
                    textTitle.setPadding(_9dp, 0, 0, 0);
                    
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = _10dp;
                    lp.bottomMargin = 0;
                    container.addView(textTitle, lp);
                }
                
                FixedListView listView = new FixedListView(getActivity());
                listView.setBorderStyle(FixedListView.BORDER_STYLE_3D);
                listView.setBackgroundColor(0xFFF7F7F7);
                listView.setOnItemClickListener(listView_onItemClick);
                
                Vector<ComplexAdapter.Item> list = new Vector<ComplexAdapter.Item>();
                int cc = category.getPreferenceCount();
                // Row kinds are ORed together so the adapter knows which features its rows use;
                // one switch row plus plain rows gives USE_SWITCHER.
                int flags = 0;
                
                for (int j = 0; j < cc; ++j) {
                    pref = category.getPreference(j);
                    
                    ComplexAdapter.Item item = pref.createAdapterItem();
                    
                    // Groups return null and are skipped, so nested groups add no rows.
                    if (item != null) {
                        item.tag = pref;
                        list.add(item);
                        
                        if (item instanceof ComplexAdapter.ItemSwitcher) {
                            flags |= ComplexAdapter.USE_SWITCHER;
                        } else if (item instanceof ComplexAdapter.ItemAdditionalImage) {
                            flags |= ComplexAdapter.USE_ADDITIONAL_IMAGE;
                        }
                    }
                }
                
                ComplexAdapter adapter = new ComplexAdapter(getActivity(), list, flags);
                listView.setAdapter(adapter);
                
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Under a title the list gets only 7 dp, since the title already carries a 10 dp
                // top margin; without a title it gets 10 dp.
                lp.topMargin = title == null || title.length() == 0 ? _10dp : _7dp;
                lp.bottomMargin = _10dp;
                container.addView(listView, lp);
            }
        }
    }
    
    public PreferenceManager getPreferenceManager() {
        return prefManager;
    }
    
    public SharedPreferences getSharedPreferences() {
        return prefManager.getSharedPreferences();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // postDelayed treats this resource value as milliseconds.
        int time = getResources().getInteger(R.integer.activity_transition_time);
        
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int c = container.getChildCount();
                
                for (int i = 0; i < c; ++i) {
                    View v = container.getChildAt(i);
                    
                    if (v instanceof FixedListView) {
                        FixedListView listView = (FixedListView)v;
                        listView.resume();
                    }
                }
            }
        }, time);
    }
    
    @Override
    public void onPause() {
        // A null token removes every pending callback, so a resume queued in onResume cannot run
        // after the pause.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }
    
    /**
     * Removes only the first row whose preference key equals key, from both the screen model and
     * the shown adapter. It returns silently when nothing matches, and key must be non-null.
     */
    public void removePreference(CharSequence key) {
        int c = container.getChildCount();
        
        for (int i = 0; i < c; ++i) {
            View v = container.getChildAt(i);
            
            if (v instanceof FixedListView) {
                FixedListView listView = (FixedListView)v;
                ComplexAdapter adapter = (ComplexAdapter)listView.getAdapter();
                int c2 = adapter.getCount();
                
                for (int j = 0; j < c2; ++j) {
                    ComplexAdapter.Item item = adapter.getItem(j);
                    
                    Preference pref = (Preference)item.tag;
                    
                    if (key.equals(pref.key)) {
                        prefManager.getPreferenceScreen().removePreference(pref);
                        adapter.remove(item);
                        return;
                    }
                }
            }
        }
    }
}
