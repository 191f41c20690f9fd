/*
 * Recently opened document entry: row id, title, paragraph position, scroll offset and date.
 */
package garant.ru.object;

public class RecentObject {

	public long date;
	public long rowID;
	public String title;
	public String paragrafOffset;
	public String paragraf;
	public int scrollY;

	public RecentObject() {

	}

	public RecentObject(String paraf, String paragOffset) {
		this.paragraf = paraf;
		this.paragrafOffset = paragOffset;
	}

}
