/*
 * Static helpers that apply view changes across Android versions and view trees. inhibitScroll
 * searches a hierarchy depth-first for a busy TouchOccupier. setAlpha uses View.setAlpha on
 * Honeycomb and later, and before that walks the tree, calling each known widget's own alpha
 * method. The layer helpers choose a hardware or software layer on newer versions and the drawing
 * cache on older ones.
 */
package iOS.widget;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewUtils
{
    /**
     * Checks the view before its children and returns at the first busy occupier found.
     */
    public static boolean inhibitScroll(View view)
    {
        if(view instanceof TouchOccupier && ((TouchOccupier)view).touchOccupied())
            return true;
        else if(view instanceof ViewGroup)
        {
            ViewGroup vp = (ViewGroup)view;
            int count = vp.getChildCount();
            for(int i = 0; i < count; i++)
            {
                if(inhibitScroll(vp.getChildAt(i)))
                    return true;
            }
        }
        return false;
    }
    
    @SuppressLint("NewApi")
    public static void setAlpha(View view, int alpha)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            view.setAlpha(alpha / 255f);
        else if(view instanceof ViewGroup)
        {
            ViewGroup vp = (ViewGroup)view;
            int count = vp.getChildCount();
            for(int i = 0; i < count; i++)
            {
                View child = vp.getChildAt(i);
                setAlpha(child, alpha);
            }
        }
        else if(view instanceof ImageView)
            ((ImageView)view).setAlpha(alpha);
        else if(view instanceof iOS.widget.TextView)
            ((iOS.widget.TextView)view).setTextAlpha(alpha);
        else if(view instanceof Switcher)
            ((Switcher)view).setSwitcherAlpha(alpha);
        else if(view instanceof Slider)
            ((Slider)view).setSliderAlpha(alpha);
        else
            view.setVisibility(alpha >= 255 ? View.VISIBLE : View.INVISIBLE);
    }
    
    public static void setHeight(View view, int height)
    {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Does nothing when the view has no layout params yet; setting them back requests a new
        // layout.
        if(lp != null)
        {
            lp.height = height;
            view.setLayoutParams(lp);
        }
    }
    
    @SuppressLint("NewApi")
    public static void setDrawingCacheEnabled(View view, boolean enabled)
    {
        // Older versions fall back to the drawing cache.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            view.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
        else
            view.setDrawingCacheEnabled(enabled);
    }
    
    @SuppressLint("NewApi")
    public static void setSoftwareDrawingCacheEnabled(View view, boolean enabled)
    {
        // Same fallback as setDrawingCacheEnabled, but newer versions get a software layer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            view.setLayerType(enabled ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
        else
            view.setDrawingCacheEnabled(enabled);
    }
}
