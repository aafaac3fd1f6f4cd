/*
 * Hides a scrolling view's edge glow by using reflection to replace the edge and glow drawables
 * inside its top and bottom glow objects, or its left and right ones, with empty drawables. Any
 * failure stops the remaining replacements and is swallowed.
 */
package iOS.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

import iOS.graphics.drawable.EmptyDrawable;
import iOS.util.Reflection;

public class OverScrollHelper {
	
	public static void removeGlowEffect(View v) {
		try {
			Drawable empty = new EmptyDrawable();
			Object o = Reflection.get(v, "mEdgeGlowTop");
			Reflection.set(o, "mEdge", empty);
			Reflection.set(o, "mGlow", empty);
			o = Reflection.get(v, "mEdgeGlowBottom");
			Reflection.set(o, "mEdge", empty);
			Reflection.set(o, "mGlow", empty);
		} catch (Throwable e) {}
	}
	
	public static void removeGlowEffectHorizontal(View v) {
		try {
			Drawable empty = new EmptyDrawable();
			Object o = Reflection.get(v, "mEdgeGlowLeft");
			Reflection.set(o, "mEdge", empty);
			Reflection.set(o, "mGlow", empty);
			o = Reflection.get(v, "mEdgeGlowRight");
			Reflection.set(o, "mEdge", empty);
			Reflection.set(o, "mGlow", empty);
		} catch (Throwable e) {}
	}
	
}
