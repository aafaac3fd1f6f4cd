package iOS.example;

import android.os.Bundle;

import iOS.preference.PreferenceActivity;

/** Example: a preference screen under the iOS title bar. */
public class ExamplePreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Example");
		// Shows the example fragment with no arguments and request code 0.
		startWithFragment(ExamplePreferenceFragment.class.getName(), null, null, 0);
	}
}
