/*
 * Decodes drawable resources into ARGB_8888 bitmaps and caches them by resource id behind soft
 * references. The garbage collector may clear cached bitmaps under memory pressure, and a cleared
 * one is decoded again on its next request.
 */
package iOS.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.lang.ref.SoftReference;

public class BitmapLoader {
	private SparseArray<SoftReference<Bitmap>> bitmaps = new SparseArray<SoftReference<Bitmap>>();
	
	private Resources res;
	
	public BitmapLoader(Context ctx) {
		res = ctx.getResources();
	}
	
	public Bitmap getBitmap(int id) {
		SoftReference<Bitmap> ref = bitmaps.get(id);
		// A missing entry and a cleared reference both fall through to a fresh decode.
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeResource(res, id, opts);
			bitmaps.put(id, new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}
	
}
