/*
 * Titled text note stamped with a creation time in milliseconds and sorted by that time.
 */
package app.model;

public class Note implements Comparable<Note> {
	public Note() {

	}

	public Note(final String title, final String content) {
		this.time = System.currentTimeMillis();

		this.title = title;
		this.content = content;
	}

	public long time;
	public String title;
	public String content;

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	/**
	 * A null content reads as an empty string.
	 */
	public String getContent() {
		return this.content != null ? this.content : "";
	}

	/**
	 * Orders by time ascending, so 100 comes before 200; equal times compare as 0 and no other
	 * field is checked.
	 */
	@Override
	public int compareTo(Note another) {
		return time > another.time ? 1 : time < another.time ? -1 : 0;
	}
}
