/*
 * Hosts a single fragment, created from its class name, inside a scroll view. startWithFragment
 * builds the content view and then adds the fragment to the scroll view through its fixed id.
 */
package iOS.preference;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import iOS.app.Fragment;
import iOS.app.FragmentActivity;
import iOS.util.Reflection;
import iOS.widget.ScrollView;

public class PreferenceActivity extends FragmentActivity {
    /**
     * The fragment transaction finds the scroll view through this id.
     */
    private static final int ID_SCROLLVIEW = 100;
    
    private ScrollView scrollView;
    private Fragment fragment;
    
    public void startWithFragment(String fragmentName, Bundle args, Fragment resultTo, int resultRequestCode) {
        scrollView = new ScrollView(this);
        scrollView.setId(ID_SCROLLVIEW);
        setContentView(scrollView);
        
        // fragmentName must name a Fragment subclass, or this cast throws.
        fragment = (Fragment) Reflection.create(fragmentName);
        fragment.setArguments(args);
        fragment.setTargetFragment(resultTo, resultRequestCode);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(ID_SCROLLVIEW, fragment);
        ft.commit();
    }
    
    @Override
    protected void onDestroy() {
        // scrollView stays null if startWithFragment never ran.
        if (scrollView != null) {
            scrollView.setId(0);
            scrollView.removeAllViews();
        }
        
        super.onDestroy();
    }
}
