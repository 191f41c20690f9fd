package evremex.ru.interfaces;

/**
 * Supplies one icon resource per page, for a page indicator to show.
 */
public interface IconPagerAdapter {

	/**
	 * Get resource for page number
	 *  @param index desired resource number
	 * @return index resource
	 */
	int getIconResId(int index);
	
	/**
	 * Returns the number of pages
	 * @return the number of pages
	 */
	int getCount();
}
