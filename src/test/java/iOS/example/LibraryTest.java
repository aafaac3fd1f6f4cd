/*
 * Runs the example activities under Robolectric with native graphics and checks the iOS preference
 * library end to end. A switch value persists in the default shared preferences, the transition
 * row starts the list activity, keys are found and removed across nested categories, and
 * startWithFragment passes on its arguments and request code. XML loading rejects unknown tags,
 * the back button appears only with a previous-title extra, and list taps reach their listener.
 * Most tests start from startPreferences and go through the Screen helpers, which find rows by
 * their text, tap them and let time pass.
 */
package iOS.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import iOS.preference.CheckBoxPreference;
import iOS.preference.PreferenceActivity;
import iOS.preference.PreferenceCategory;
import iOS.preference.PreferenceFragment;
import iOS.preference.PreferenceManager;
import iOS.preference.PreferenceScreen;
import iOS.preference.TransitionPreference;
import iOS.widget.ListView;
import iOS.widget.Switcher;

import java.util.ArrayList;
import java.util.List;

import net.norteza.iSettings.R;
import net.norteza.iSettings.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

	/**
	 * Builds and sets up the example preference activity, then calls Screen.settle with 1000 ms
	 * before returning, so that callers can look up its rows.
	 */
	private static ExamplePreferenceActivity startPreferences() {
		ExamplePreferenceActivity activity = Robolectric.buildActivity(ExamplePreferenceActivity.class).setup().get();
		Screen.settle(activity, 1000);
		return activity;
	}

	/**
	 * Screen.row returns null for a missing row, as asserted further down, so this throws
	 * NullPointerException if the Sync row has been removed.
	 */
	private static Switcher sync(Activity activity) {
		return (Switcher) Screen.row(activity, "Sync").findViewById(R.id.complex_list_item_switcher);
	}

	@Test
	public void switchIsStoredInTheDefaultSharedPreferencesAndShownNextTime() {
		ExamplePreferenceActivity activity = startPreferences();
		// Nothing is stored yet, so the switch shows its initial state, on.
		assertTrue(sync(activity).isOn());

		Screen.tap(activity, sync(activity));
		Screen.settle(activity, 400);
		// The fallback of true means this only passes if false was really written under the key
		// "sync".
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sync", true));
		// A fresh activity instance reads the stored value back, so its switch shows off.
		assertFalse(sync(startPreferences()).isOn());
	}

	@Test
	public void transitionRowCallsItsListener() {
		ExamplePreferenceActivity activity = startPreferences();
		Screen.tap(activity, Screen.row(activity, "More"));
		// Robolectric records the started intent instead of launching it, so the test can compare
		// the target class name.
		assertEquals(ExampleListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void findPreferenceFindsNestedKeysAndRemovePreferenceTakesTheRowAway() {
		ExamplePreferenceActivity activity = startPreferences();
		// 100 is the id under which the library's PreferenceActivity places its fragment. The next
		// test finds the fragment by the same id.
		PreferenceFragment fragment = (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(100);
		PreferenceManager manager = fragment.getPreferenceManager();
		assertTrue(manager.findPreference("general") instanceof PreferenceCategory);
		// "sync" sits inside the "general" category, so this checks that the lookup descends into
		// nested groups.
		assertTrue(manager.findPreference("sync") instanceof CheckBoxPreference);

		// Removing the preference must update both the manager's tree and the rows on screen,
		// while other rows such as More stay.
		fragment.removePreference("sync");
		assertNull(manager.findPreference("sync"));
		assertNull(Screen.row(activity, "Sync"));
		assertNotNull(Screen.row(activity, "More"));
	}

	@Test
	public void startWithFragmentHandsOnTheArgumentsAndTheRequestCode() {
		PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		Bundle args = new Bundle();
		args.putString("section", "sync");
		// 7 is an arbitrary request code, checked below to arrive as the fragment's target request
		// code.
		activity.startWithFragment(ExamplePreferenceFragment.class.getName(), args, null, 7);
		Screen.settle(activity, 100);

		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(100);
		assertEquals("sync", fragment.getArguments().getString("section"));
		assertEquals(7, fragment.getTargetRequestCode());
		// A Sync row shows that the example fragment loaded its preferences when started this way
		// too.
		assertNotNull(Screen.row(activity, "Sync"));
	}

	@Test
	public void preferenceManagerNestsCategoriesAndRefusesUnknownTags() {
		PreferenceManager manager = new PreferenceManager(RuntimeEnvironment.getApplication());
		// Used directly without an activity, the example XML gives one top-level General category
		// holding the sync checkbox and a transition row.
		manager.setPreferenceScreen(R.xml.example_preferences);
		PreferenceScreen screen = manager.getPreferenceScreen();
		assertEquals(1, screen.getPreferenceCount());
		PreferenceCategory general = (PreferenceCategory) screen.getPreference(0);
		assertEquals("General", general.getTitle());
		assertEquals(2, general.getPreferenceCount());
		assertEquals("sync", general.getPreference(0).getKey());
		assertTrue(general.getPreference(1) instanceof TransitionPreference);

		try {
			// The manager is expected to reject this resource with a RuntimeException whose
			// message names SeekBarPreference. fail() throws AssertionError, which the catch below
			// does not take, so a silent load still fails the test.
			manager.setPreferenceScreen(R.xml.unknown_preferences);
			fail();
		}
		catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("SeekBarPreference"));
		}
	}

	@Test
	public void backButtonShowsThePreviousTitleAndFinishesOrIsRemoved() {
		// A plain library Activity subclass and a PreferenceActivity subclass must behave the same
		// way.
		Class<?>[] kinds = { ExampleListActivity.class, ExamplePreferenceActivity.class };
		for (Class<?> kind : kinds) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), kind);
			Activity plain = (Activity) Robolectric.buildActivity(kind.asSubclass(Activity.class), intent).setup().get();
			// Without the previous-title extra, no back button is in the layout at all.
			assertNull(plain.findViewById(R.id.navigation_back_button));

			// The library's Activity reads this extra key, and its value becomes the back button's
			// label.
			intent.putExtra("iOS.Activity.previousActivityTitle", "Settings");
			Activity next = (Activity) Robolectric.buildActivity(kind.asSubclass(Activity.class), intent).setup().get();
			Button back = (Button) next.findViewById(R.id.navigation_back_button);
			assertEquals("Settings", back.getText().toString());
			assertEquals(View.VISIBLE, back.getVisibility());
			back.performClick();
			// Clicking back finishes the activity.
			assertTrue(next.isFinishing());
		}
	}

	@Test
	public void listViewRowTapReachesItsListener() {
		ExampleListActivity activity = Robolectric.buildActivity(ExampleListActivity.class).setup().get();
		Screen.settle(activity, 100);
		final List<String> taps = new ArrayList<String>();
		// The cast expects the list to be the first child under android.R.id.content.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// This replaces the example's title-setting listener, so that taps are recorded instead.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				taps.add(position + ":" + id + ":" + ((android.widget.TextView) view).getText());
			}
		});

		Screen.tap(activity, list.getChildAt(2));
		Screen.settle(activity, 300);
		// Row 2 of the ArrayAdapter holds "Three", and ArrayAdapter uses the position as the id,
		// which gives 2:2:Three.
		assertEquals("[2:2:Three]", taps.toString());
	}
}
