/*
 * Selects spinner entries by matching adapter items against a value, code or ID, with
 * selectAreaWithParent mapping a child area to its parent before matching by ID. When nothing
 * matches, the selection is left as it was.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.meta.chat.view.CustomSpinner;

import app.dao.AreaDict;
import app.model.Category;
import app.model.Filter;

import java.util.List;

public class SpinnerUtils {
	public static void selectByValue(CustomSpinner spinner, String value) {
		// Empty, "0" and "-1" select the first entry and "300" the last; anything else needs an
		// item whose toString equals it.
		if (TextUtils.isEmpty(value) || value.equals("0") || value.equals("-1")) {
			spinner.setSelection(0);
		}
		else if (value.equals("300")) {
			spinner.setSelection(spinner.getAdapter().getCount() - 1);
		}
		else {
			for (int i=0; i<spinner.getAdapter().getCount(); i++) {
				if (spinner.getAdapter().getItem(i).toString().equals(value)){
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	public static void selectByCode(CustomSpinner spinner, String stateCode) {
		for (int i=0; i<spinner.getAdapter().getCount(); i++) {
			// Items must be Filter objects; their getName is compared with stateCode.
			if (((Filter)(spinner.getAdapter().getItem(i))).getName().equals(stateCode)){
				spinner.setSelection(i);
				break;
			}
		}
	}

	public static void selectById(CustomSpinner spinner, int id) {
		// Returns early for a null spinner or adapter or id -1; items must be Category objects.
		if (null == spinner || id == -1 || null == spinner.getAdapter() ) {
			return;
		}
		for (int i=0; i< spinner.getAdapter().getCount(); i++) {
			if (((Category)(spinner.getAdapter().getItem(i))).getId() == id){
				spinner.setSelection(i);
				Logger.info("Area set selection", spinner.getSelectedItem().toString() + " pos:" + i + " id:" + id);
				break;
			}
		}
	}

	public static void selectAreaWithParent(Context context, CustomSpinner spinner, int areaId) {
		AreaDict areaDict = new AreaDict(context);
		// An area with a positive parent ID selects its parent's entry, otherwise its own; -1 and
		// 0 select the first entry.
		if (areaId == -1 || areaId == 0) {
			spinner.setSelection(0);
			return;
		}
		Category selArea = areaDict.findCategory(areaId);
		if (selArea.getParentId() > 0) {
			int parentId = areaDict.findCategory(selArea.getParentId()).getId();
			selectById(spinner, parentId);
		}
		else {
			selectById(spinner, selArea.getId());
		}
	}

	public static void showList(TextView filterText, List<Filter> filterList) {
		String result = "";
		for (int i=0; i<filterList.size(); i++) {
			// Each item is followed by a space, so the text ends with one.
			result += filterList.get(i).toString() + " ";
		}
		filterText.setText(result);
	}
}
