/*
 * Turns an app icon into a small rounded icon that matches a mask, outline and gloss set loaded
 * once from resources. processIconSmall asks getSquaredBounds whether the source already has an
 * opaque, nearly square area. If it does, that area is scaled into the mask size and framed. If
 * not, the whole source is laid on a solid background whose color comes from the package and
 * activity names, with a lighter gradient at the bottom, and is then glossed and framed. Every
 * result has the mask bitmap's size and is cut to the mask's shape last.
 */
package iOS.graphics.icon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import net.norteza.iOS.R;

public class SmallIconDecorator {
    private Context ctx;
    private Bitmap iconSmallMask;
    private Drawable iconSmallOutline;
    private Drawable iconSmallGloss;
    private int iconWidth;
    private int iconHeight;
    private Paint paintResize;
    
    /**
     * Alpha thresholds that getSquaredBounds tries in order: fully opaque, then at least 88% (0xff
     * * 0.88 = 224.4, truncated to 224).
     */
    private final static int[] alphas = new int[] { 0xff, (int) (0xff * 0.88) };
    
    public SmallIconDecorator(Context context) {
        // Only the application context is kept; the mask, outline and gloss loaded here are reused
        // by every call.
        ctx = context.getApplicationContext();
        
        Resources res = ctx.getResources();
        iconSmallMask = BitmapFactory.decodeResource(res, R.drawable.smallappicon_mask);
        iconSmallOutline = res.getDrawable(R.drawable.smallappicon_outline);
        iconSmallGloss = res.getDrawable(R.drawable.smallappicon_overlay);
        
        // The mask's size sets the output size of every processed icon.
        iconWidth = iconSmallMask.getWidth();
        iconHeight = iconSmallMask.getHeight();
        
        paintResize = new Paint();
        paintResize.setAntiAlias(true);
        paintResize.setFilterBitmap(true);
    }
    
    /**
     * Returns null when src is null; otherwise a new bitmap sized like the mask, and src itself is
     * not recycled.
     */
    public Bitmap processIconSmall(Bitmap src, String pkg, String activity) {
        Bitmap bitmap = null;
        
        if (src != null) {
            boolean fullIcon = false;
            Rect iconBounds = getSquaredBounds(src);
            
            if (iconBounds == null) {
                fullIcon = true;
            }
            
            if (!fullIcon) {
                // More than 2 px between width and height counts as not square; for example 48x45
                // differs by 3 and takes the background path.
                if (Math.abs(iconBounds.width() - iconBounds.height()) > 2) {
                    fullIcon = true;
                }
            }
            
            if (fullIcon) {
                // XOR of the two hashes, masked to its low 24 bits, gives an RGB value, so the
                // same package and activity always get the same color. pkg and activity must be
                // non-null here.
                int seed = (pkg.hashCode() ^ activity.hashCode()) & 0x00FFFFFF;
                Bitmap fullBitmap = addIconWithBackground(seed, src, null, iconWidth, iconHeight);
                Rect srcBounds = new Rect(0, 0, fullBitmap.getWidth(), fullBitmap.getHeight());
                
                bitmap = getIPhoneLikeIcon(fullBitmap, srcBounds, iconWidth, iconHeight, true, true);
                // getIPhoneLikeIcon has already drawn this intermediate into its own bitmap, so it
                // can be freed.
                fullBitmap.recycle();
            } else {
                // Icons that are already square get no gloss, only the outline and the mask.
                bitmap = getIPhoneLikeIcon(src, iconBounds, iconWidth, iconHeight, false, true);
            }
        }
        
        return bitmap;
    }
    
    /**
     * Fills the target with the opaque seed color, overlays a gradient on the bottom two fifths,
     * then draws the icon on top.
     */
    private Bitmap addIconWithBackground(int seed, Bitmap icon, Rect drawSrc, int wantedWidth, int wantedHeight) {
        Bitmap result = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(result);
        cv.drawColor(0xff000000 + seed);
        // For a height of 60: 60 * 2 / 5 = 24, so gradTop is 36 and the gradient covers rows 36 to
        // 59.
        int gradTop = wantedHeight - (wantedHeight * 2 / 5);
        
        cv.save();
        cv.clipRect(new Rect(0, gradTop, wantedWidth, wantedHeight));
        float[] hsv = new float[3];
        Color.colorToHSV(seed, hsv);
        // Raising the HSV value makes a lighter shade of the same hue for the bottom of the
        // gradient.
        hsv[2] += 0.2f;
        int gradColor = Color.HSVToColor(0xff, hsv);
        Paint p = new Paint();
        p.setAntiAlias(true);
        // The gradient runs from the lighter color at the bottom edge to the base color at
        // gradTop, so it blends into the fill above.
        p.setShader(new LinearGradient(wantedWidth/2, wantedHeight, wantedWidth/2, gradTop, gradColor, 0xff000000 + seed, Shader.TileMode.MIRROR));
        cv.drawPaint(p);
        cv.restore();
            
        int srcWidth = icon.getWidth();
        int srcHeight = icon.getHeight();
        
        // An icon that fits is centered at its natural size. If either side is larger, it is
        // stretched over the whole area without keeping its aspect ratio.
        if (srcWidth <= wantedWidth && srcHeight <= wantedHeight) {
            int left = (wantedWidth - srcWidth) / 2;
            int top = (wantedHeight - srcHeight) / 2;
            cv.drawBitmap(icon, left, top, null);
        } else {
            Rect rectDest = new Rect(0, 0, wantedWidth, wantedHeight);
            cv.drawBitmap(icon, drawSrc == null ? new Rect(0, 0, icon.getWidth(), icon.getHeight()) : drawSrc, rectDest, paintResize);
        }
        
        return result;
    }
    
    /**
     * Scales the bounds area of from into width x height, adds the gloss if asked, then the
     * outline, then applies the mask.
     */
    private Bitmap getIPhoneLikeIcon(Bitmap from, Rect bounds, int width, int height, boolean gloss, boolean small) {
        Bitmap ready = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(ready);
        RectF rectDest = new RectF(0, 0, width, height);
        Paint p = new Paint();
        p.setFilterBitmap(true);
        cv.drawBitmap(from, bounds, rectDest, p);
        
        if (gloss) {
            iconSmallGloss.setBounds(0, 0, width, height);
            iconSmallGloss.draw(cv);
        }
        
        iconSmallOutline.setBounds(0, 0, width, height);
        iconSmallOutline.draw(cv);
        
        p = new Paint();
        // DST_IN keeps what is already drawn only where the mask is opaque. It runs last so that
        // the gloss and outline are cut to the mask's shape too.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        cv.drawBitmap(iconSmallMask, 0, 0, p);
        return ready;
    }
    
    // Finds the bounds of the icon's opaque square area, or null if it has none
    private Rect getSquaredBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // rounded[a] holds the edges found for threshold a, with -1 meaning not found yet.
        // count[a] holds how many pixels on each found edge line passed that threshold.
        Rect[] rounded = new Rect[] { new Rect(-1, -1, -1, -1), new Rect(-1, -1, -1, -1) };
        Rect[] count = new Rect[] { new Rect(), new Rect() };
        int[] row = new int[width * 2];
        int[] col = new int[height * 2 + 1];
        
        int i;
        int n;
        int a;
        
        // Scans rows top-down. For each threshold still unresolved, the first row with any
        // qualifying pixel becomes top, and its qualifying pixels are counted. n counts resolved
        // thresholds, and the scan stops once all are resolved.
        for (i = 0; i < height; ++i) {
            bitmap.getPixels(row, 0, width, 0, i, width, 1);
            n = 0;
            
            for (a = 0; a < alphas.length; ++a) {
                if (rounded[a].top >= 0) {
                    ++n;
                } else {
                    count[a].top = 0;
                    
                    for (int x = 0; x < width; ++x) {
                        int color = row[x];
                        int alpha = (color >> 24) & 0xFF;
                        
                        if (alpha >= alphas[a]) {
                            if (rounded[a].top < 0)
                                ++n;
                            rounded[a].top = i;
                            ++count[a].top;
                        }
                    }
                }
            }
            
            if (n == alphas.length) {
                break;
            }
        }
        
        // Same scan from the bottom. bottom is stored as i, one past row i - 1, so it is exclusive
        // and Rect.height() comes out right.
        for (i = height; i > 0; --i) {
            bitmap.getPixels(row, 0, width, 0, i - 1, width, 1);
            n = 0;
            
            for (a = 0; a < alphas.length; ++a) {
                if (rounded[a].bottom >= 0) {
                    ++n;
                } else {
                    count[a].bottom = 0;
                    
                    for (int x = 0; x < width; ++x) {
                        int color = row[x];
                        int alpha = (color >> 24) & 0xFF;
                        
                        if (alpha >= alphas[a]) {
                            if (rounded[a].bottom < 0)
                                ++n;
                            rounded[a].bottom = i;
                            ++count[a].bottom;
                        }
                    }
                }
            }
            
            if (n == alphas.length) {
                break;
            }
        }
        
        // getPixels with a stride of 1 and a width of 1 reads one whole column into col.
        for (i = 0; i < width; ++i) {
            bitmap.getPixels(col, 0, 1, i, 0, 1, height);
            n = 0;
            
            for (a = 0; a < alphas.length; ++a) {
                if (rounded[a].left >= 0) {
                    ++n;
                } else {
                    count[a].left = 0;
                    
                    for (int y = 0; y < height; ++y) {
                        int color = col[y];
                        int alpha = (color >> 24) & 0xFF;
                        
                        if (alpha >= alphas[a]) {
                            if (rounded[a].left < 0)
                                ++n;
                            rounded[a].left = i;
                            ++count[a].left;
                        }
                    }
                }
            }
            
            if (n == alphas.length) {
                break;
            }
        }
        
        // right is stored as i, one past column i - 1, so it is exclusive like bottom.
        for (i = width; i > 0; --i) {
            bitmap.getPixels(col, 0, 1, i - 1, 0, 1, height);
            n = 0;
            
            for (a = 0; a < alphas.length; ++a) {
                if (rounded[a].right >= 0) {
                    ++n;
                } else {
                    count[a].right = 0;
                    
                    for (int y = 0; y < height; ++y) {
                        int color = col[y];
                        int alpha = (color >> 24) & 0xFF;
                        
                        if (alpha >= alphas[a]) {
                            if (rounded[a].right < 0)
                                ++n;
                            rounded[a].right = i;
                            ++count[a].right;
                        }
                    }
                }
            }
            
            if (n == alphas.length) {
                break;
            }
        }
        
        // Accepts the first threshold whose four edges were all found and whose edge lines are
        // each at least 60% filled. For example, a width of 50 gives criteriaWidth 30, so the top
        // and bottom rows each need 30 qualifying pixels. A round icon touches its edges with only
        // a few pixels and fails.
        for (a = 0; a < alphas.length; ++a) {
            if (rounded[a].left >= 0 && rounded[a].top >= 0 && rounded[a].right >= 0 && rounded[a].bottom >= 0) {
                int criteriaWidth = rounded[a].width() * 6 / 10;
                int criteriaHeight = rounded[a].height() * 6 / 10;
                
                if (count[a].top >= criteriaWidth && count[a].bottom >= criteriaWidth && count[a].left >= criteriaHeight && count[a].right >= criteriaHeight) {
                    return rounded[a];
                }
            }
        }
        
        return null;
    }
    
    /**
     * A BitmapDrawable gives back its own bitmap. Any other drawable is rendered at its intrinsic
     * size, and createBitmap throws if that size is not positive.
     */
    public static Bitmap getBitmap(Drawable d) {
        Bitmap bitmap;
        if (d instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) d).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            d.draw(new Canvas(bitmap));
        }
        
        return bitmap;
    }
    
    public Bitmap processIconSmall(Drawable d, String pkg, String activity) {
        return processIconSmall(getBitmap(d), pkg, activity);
    }
}
