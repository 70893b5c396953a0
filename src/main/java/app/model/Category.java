/*
 * Mutable tree node for a category, holding its id, parent id, display name and child list, and
 * shown in lists by its name.
 */
package app.model;

import java.util.List;

public class Category {
	public int id;
	public int parentId;
	public String name;
	public List<Category> children;

	public Category() {

	}

	/**
	 * Leaves parentId at 0, which CategoryPath reads as a top-level node.
	 */
	public Category(int id, String name, List<Category> children) {
		this.id = id;
		this.name = name;
		this.children = children;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public List<Category> getChildren() {
		return children;
	}

	public void setChildren(List<Category> children) {
		this.children = children;
	}

	/**
	 * Sentinel entry with id -1, a fixed display name and no children.
	 */
	public static Category createUnlimited() {
		Category category = new Category();
		category.setId(-1);
		category.setName("不限");
		return category;
	}
}
