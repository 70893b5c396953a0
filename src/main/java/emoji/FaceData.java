/*
 * pageFaceIds is built once, when the class loads. Reflection over R.drawable picks the field
 * names that match the pattern, sorts them as strings and reads each field's int id.
 */
package emoji;

import com.driftbottle.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Emoticon drawable ids, one row per face tab. Row 0 is the recent-faces tab (FaceView replaces
 * it with the history); row 1 holds every drawable named by its emoji code point (e.g. e415), in
 * code-point order, since the name is what gets sent.
 */
public class FaceData {

	public static int[][] pageFaceIds = { new int[0], loadFaceIds() };

	private static int[] loadFaceIds() {
		List<String> names = new ArrayList<String>();
		for (Field field : R.drawable.class.getFields()) {
			// The pattern is "e", a digit from 0 to 5, then two lowercase hex digits.
			if (field.getName().matches("e[0-5][0-9a-f]{2}")) {
				names.add(field.getName());
			}
		}
		// All names have the same length and use lowercase hex, so string order equals numeric
		// order.
		Collections.sort(names);
		int[] ids = new int[names.size()];
		try {
			for (int i = 0; i < ids.length; i++) {
				ids[i] = R.drawable.class.getField(names.get(i)).getInt(null);
			}
		} catch (Exception e) {
			// After an exception, the remaining ids stay 0.
			e.printStackTrace();
		}
		return ids;
	}
}
