package iOS.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;

import net.norteza.iSettings.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The iOS library's example: a preference screen whose "More" row opens a list with a back button.
 * Run with: mvn -q test -Dtest=LibraryExample (saves target/example.png and target/example-list.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {

	@Test
	public void run() throws IOException {
		Activity prefs = Robolectric.buildActivity(ExamplePreferenceActivity.class).setup().get();
		// Settles the screen first so the saved picture shows the finished layout.
		Screen.settle(prefs, 1000);
		Screen.save(prefs, "target/example.png");

		Screen.tap(prefs, Screen.row(prefs, "More"));
		// Under Robolectric the tap only records the intent, so the next activity is built by hand
		// below.
		Intent next = shadowOf(prefs).getNextStartedActivity();
		System.out.println("More started " + next.getComponent().getShortClassName());
		// Building from the recorded intent keeps any extras the tap put into it.
		Activity list = Robolectric.buildActivity(ExampleListActivity.class, next).setup().get();
		Screen.settle(list, 500);
		Screen.save(list, "target/example-list.png");
	}
}
