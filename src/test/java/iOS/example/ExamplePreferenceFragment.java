/*
 * Loads the example preference rows from an XML resource, then hooks the row keyed "more" so that
 * a click starts ExampleListActivity.
 */
package iOS.example;

import android.content.Intent;
import android.os.Bundle;

import iOS.preference.Preference;
import iOS.preference.PreferenceFragment;

import net.norteza.iSettings.R;

/** Example: preferences read from res/xml; the "more" row opens the list example. */
public class ExamplePreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.example_preferences);
		// The lookup must come after addPreferencesFromResource, because the "more" key only
		// exists once the XML is loaded. It is dereferenced without a null check.
		getPreferenceManager().findPreference("more").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(getActivity(), ExampleListActivity.class));
						return true;
					}
				});
	}
}
