package dk.jaldedex.common.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Constructor;

public class ClassUtils {

	/**
	 * This function looks for an "extended" version of a class.
	 * E.g. for class dk.jaldedex.PartnerXYZ.ui.UserSetupActivity
	 * the method will look the class dk.jaldedex.PartnerXYZ.ui.UserSetupActivityExt
	 * If it exists, it will be returned, otherwise the original class is returned.
	 */
	public static Class<?> getExtendedClass(Class<?> originalClass) {
		String extendedClassName = originalClass.getName() + "Ext";
		Log.d("DEBUG", "Searching extended class: " + extendedClassName);
		try {
			// Class.forName looks only in this class's own class loader, so the Ext class must be
			// reachable from it.
			Class newClass = Class.forName(extendedClassName);
			Log.d("DEBUG", "Found extended class: " + newClass.getName());
			return newClass;
		} catch (ClassNotFoundException e) {
			return originalClass;
		}
	}

	/**
	 * Create an intent for a given activity class. If the extended class is existing,
	 * (see description for getExtendedClass()) that will be used.
	 *
	 * @param context       Context
	 * @param activityClass Activity Class
	 */
	public static Intent createIntent(Context context, Class<?> activityClass) {
		activityClass = getExtendedClass(activityClass);
		Log.d("DEBUG", "Created Intend for Activity Class: " + activityClass);
		return new Intent(context, activityClass);
	}

	/**
	 * Create an object from the extended class if it exists, otherwise from the given class.
	 * The first constructor with the same amount of arguments as the specified args list
	 * will be called with that list.
	 *
	 * @param classObject Class object
	 * @param args        Argument list
	 */
	public static Object createExtendedClass(Class<?> classObject, Object... args) {
		classObject = getExtendedClass(classObject);
		try {
			for (Constructor<?> c : classObject.getConstructors()) {
				// Constructors are matched by parameter count only, not by type, and only public
				// ones are seen. With several constructors of the same count, the first one in
				// getConstructors() order wins.
				if (c.getParameterTypes().length == args.length) {
					Log.d("DEBUG", "Found constructor: " + c);
					return c.newInstance(args);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when no constructor matches or when construction throws; the exception is
		// only printed.
		return null;
	}

}
