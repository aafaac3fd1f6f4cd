/*
 * Builds a tree of preference objects from an XML resource and gives access to it and to the
 * backing SharedPreferences. setPreferenceScreen parses the resource. Each element name is
 * resolved to a class in iOS.preference, created through its (Context, AttributeSet) constructor,
 * and each group element recursively receives its children. The root must be a PreferenceScreen,
 * and getPreferenceScreen and findPreference return null until setPreferenceScreen has run.
 * SharedPreferences are opened on first request, with the name and mode fixed in the constructor.
 */
package iOS.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceManager {
	private Context ctx;
	private PreferenceScreen prefScreen;
	private SharedPreferences sharedPref;
	
	private String sharedPrefName;
	private int sharedPrefMode;

	public PreferenceManager(Context ctx) {
		this.ctx = ctx;
		sharedPrefName = getDefaultSharedPreferencesName(ctx);
		sharedPrefMode = getDefaultSharedPreferencesMode();
	}

	public void setPreferenceScreen(int res) {
		prefScreen = inflate(res);
	}

	private PreferenceScreen inflate(int id) {
		XmlResourceParser parser = ctx.getResources().getXml(id);
		try {
			// The recursive inflate reads the tag name from the current event, so the parser must
			// be moved past START_DOCUMENT onto the root element first.
			while (parser.getEventType() == XmlPullParser.START_DOCUMENT)
				parser.next();
			// The cast throws ClassCastException if the root element inflates to anything other
			// than a PreferenceScreen.
			return (PreferenceScreen)inflate(this, parser);
		}
		catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			// Runs on success and on every failure path, so the resource parser is always
			// released.
			parser.close();
		}
	}
	
	/**
	 * Expects the parser on a START_TAG and leaves it on that element's END_TAG. The caller's next
	 * nextTag call therefore lands on the following sibling or on the parent's closing tag.
	 */
	private Preference inflate(PreferenceManager man, XmlResourceParser parser) {
		String name = parser.getName();
		Class<?> cls = null;
		try {
			// Tags are bare simple names, so only classes in this package can be inflated; for
			// example, PreferenceScreen resolves to iOS.preference.PreferenceScreen.
			cls = Class.forName("iOS.preference." + name);
		}
		catch (ClassNotFoundException e) {
			// do nothing
		}
		if (cls == null || !Preference.class.isAssignableFrom(cls))
			throw new RuntimeException(new XmlPullParserException("Invalid tag " + name));
		
		Constructor<?> ctor = null;
		try {
			ctor = cls.getConstructor(Context.class, AttributeSet.class);
		}
		catch (SecurityException e) {
			// do nothing
		}
		catch (NoSuchMethodException e) {
			// do nothing
		}
		if (ctor == null)
			throw new RuntimeException(new XmlPullParserException("Invalid tag " + name));

		Preference pref = null;
		try {
			// The parser itself is passed as the AttributeSet, so the constructor reads the
			// attributes of the current start tag.
			pref = (Preference)ctor.newInstance(ctx, parser);
		}
		catch (IllegalArgumentException e) {
			// do nothing
		}
		catch (InstantiationException e) {
			// do nothing
		}
		catch (IllegalAccessException e) {
			// do nothing
		}
		catch (InvocationTargetException e) {
			// Exceptions thrown inside the constructor are rethrown as their cause rather than
			// wrapped in InvocationTargetException.
			throw new RuntimeException(e.getCause());
		}
		// The reflective failures swallowed above leave pref null and end up here as an
		// invalid-tag error.
		if (pref == null)
			throw new RuntimeException(new XmlPullParserException("Invalid tag " + name));
			
		if (pref instanceof PreferenceGroup) {
			try {
				PreferenceGroup group = (PreferenceGroup)pref;
				// Each recursive call consumes one whole child element. The loop stops at the
				// group's own END_TAG, and nextTag throws if it meets non-whitespace text between
				// tags.
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					Preference child = inflate(man, parser);
					group.addPreference(child);
				}
			}
			catch (XmlPullParserException e) {
				throw new RuntimeException(e);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		else {
			try {
				while (parser.nextTag() != XmlPullParser.END_TAG);
			}
			catch (XmlPullParserException e) {
				throw new RuntimeException(e);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// The manager is set only after the element's children have been inflated and added.
		pref.manager = man;
		return pref;
	}
	
	public PreferenceScreen getPreferenceScreen() {
		return prefScreen;
	}
	
	public SharedPreferences getSharedPreferences() {
		// Created on first use and cached, so later calls return the same instance.
		if (sharedPref == null) {
			sharedPref = ctx.getSharedPreferences(sharedPrefName, sharedPrefMode);
		}
		return sharedPref;
	}
	
	private static String getDefaultSharedPreferencesName(Context context) {
    	// A package named a.b yields the file name a.b_preferences.
    	return context.getPackageName() + "_preferences";
    }

    private static int getDefaultSharedPreferencesMode() {
    	return Context.MODE_PRIVATE;
    }

	public Preference findPreference(CharSequence key) {
		return prefScreen == null ? null : prefScreen.findPreference(key);
	}

}
