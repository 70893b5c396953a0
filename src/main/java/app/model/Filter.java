/*
 * Mutable filter option with an id, a name and a count, shown in lists by its name; getValue also
 * returns the name.
 */
package app.model;

public class Filter {
	public int id;
	public String name;
	public int count;

	public Filter() {

	}

	public Filter(int id, String name, int count) {
		this.id = id;
		this.name = name;
		this.count = count;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return getName();
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Sentinel option with id -1, a fixed display name and count 0.
	 */
	public static Filter createUnlimited() {
		Filter filter = new Filter();
		filter.setId(-1);
		filter.setName("不限");
		return filter;
	}
}
