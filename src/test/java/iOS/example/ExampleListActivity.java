/*
 * Shows a four-row list of strings under the iOS title bar, and tapping a row makes that row's
 * string the activity title.
 */
package iOS.example;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import iOS.app.Activity;
import iOS.widget.ListView;

/** Example: an iOS list; a tapped row becomes the title. */
public class ExampleListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("List");
		// It is final so that the anonymous listener can read the tapped row from it.
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { "One", "Two", "Three", "Four" }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are Strings, so the cast holds for every row.
				setTitle((String) list.getItemAtPosition(position));
			}
		});
		setContentView(list);
	}
}
