/*
 * Looks up an Android resource ID by reflection on the app's generated R class: it finds the
 * nested class whose name after the $ equals resourceName, such as drawable, then reads its static
 * int field named id. A missing class or field is printed and yields 0.
 */
package app.util;

import android.content.Context;

public class ResourceUtils {
	public static int getResourceId(Context context, String resourceName, String id) {
		int resID = 0;
		Class<?> cls;
		String packName = context.getPackageName();
		try {
			cls = Class.forName(packName + ".R");
			Class<?> rid = null;
			Class<?>[] allClass = cls.getClasses();
			for (int i = 0; i < allClass.length; i++) {
				String className = allClass[i].getName();
				String[] classArray = className.split("\\$");
				if (classArray[1].equals(resourceName)) {
					rid = allClass[i];
					break;
				}
			}
			if (rid != null)
				resID = rid.getField(id).getInt(rid);
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (NoSuchFieldException e) {

			e.printStackTrace();
		}

		return resID;
	}
}
