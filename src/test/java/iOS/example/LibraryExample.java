package iOS.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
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

	static void save(Activity activity, String file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file);
	}

	@Test
	public void run() throws IOException {
		Activity prefs = Robolectric.buildActivity(ExamplePreferenceActivity.class).setup().get();
		Screen.settle(prefs, 1000);
		save(prefs, "target/example.png");

		Screen.tap(prefs, Screen.row(prefs, "More"));
		Intent next = shadowOf(prefs).getNextStartedActivity();
		System.out.println("More started " + next.getComponent().getShortClassName());
		Activity list = Robolectric.buildActivity(ExampleListActivity.class, next).setup().get();
		Screen.settle(list, 500);
		save(list, "target/example-list.png");
	}
}
