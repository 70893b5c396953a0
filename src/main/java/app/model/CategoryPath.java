/*
 * Resolves a category id into its chain of ancestors through AreaDict, stored root first, and
 * serves the first three levels by index.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.dao.AreaDict;

public class CategoryPath {
	public int categoryId = -1;
	public List<Category> path;

	/**
	 * An id the dictionary does not find leaves the path empty, so every level getter returns
	 * null. Example: 30, whose parent is 20, whose parent is 10 with parent 0, gives the path [10,
	 * 20, 30].
	 */
	public CategoryPath(Context context, int createId) {
		categoryId = createId;
		path = new ArrayList<Category>();
		AreaDict dict = new AreaDict(context);
		Category category = dict.find(createId);
		if (category == null) {
			return;
		}
		path.add(category);
		// Walk up the parent chain so the root ends up first
		while (category.getParentId() > 0) {
			category = dict.find(category.getParentId());
			path.add(0, category);
		}
	}

	public Category getSecondLevel() {
		if (path.size() > 1) {
			return path.get(1);
		} else {
			return null;
		}
	}

	public Category getFirstLevel() {
		if (path.size() > 0) {
			return path.get(0);
		} else {
			return null;
		}
	}

	public Category getThirdLevel() {
		if (path.size() > 2) {
			return path.get(2);
		} else {
			return null;
		}
	}

	public int getCategoryId() {
		return categoryId;
	}

	@Override
	public String toString() {
		// Names are joined with no separator.
		String text = "";
		for (Category node : path) {
			text = text + node.getName();
		}
		return text;
	}
}
