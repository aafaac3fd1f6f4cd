/*
 * Preference that holds an ordered list of children and searches or removes them recursively. It
 * adds no row of its own, because createAdapterItem returns null.
 */
package iOS.preference;

import android.content.Context;
import android.util.AttributeSet;

import iOS.widget.ComplexAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PreferenceGroup extends Preference {
    private List<Preference> children = new Vector<Preference>();
    
    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void addPreference(Preference pref) {
        children.add(pref);
    }
    
    public int getPreferenceCount() {
        return children.size();
    }
    
    public Preference getPreference(int index) {
        return children.get(index);
    }
    
    @Override
    ComplexAdapter.Item createAdapterItem() {
        return null;
    }

    /**
     * Depth-first search in child order that returns the first match. The group matches its own
     * key first, and key must be non-null.
     */
    public Preference findPreference(CharSequence key) {
        if (key.equals(this.key)) {
            return this;
        }
        
        Preference pref;
        
        for (Iterator<Preference> it = children.iterator(); it.hasNext();) {
            pref = it.next();
            
            if (pref instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) pref;
                pref = group.findPreference(key);
                
                if (pref != null) {
                    return pref;
                }
            } else if (key.equals(pref.key)) {
                return pref;
            }
        }
        
        return null;
    }

    boolean removePreference(Preference preference) {
        // Tries a direct child first, removing its first occurrence by equals. Otherwise it
        // descends into child groups and stops at the first successful removal.
        if (children.remove(preference)) {
            return true;
        }
        
        for (Iterator<Preference> it = children.iterator(); it.hasNext();) {
            Preference pref = it.next();
            
            if (pref instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) pref;
                if (group.removePreference(preference)) {
                    return true;
                }
            }
        }
        
        return false;
    }
}
