/*
 * Bounds-checked list lookup that wraps the element in an Option, returning none for a negative
 * index or one at or past the list size.
 */
package net.nightwhistler.pageturner;

import java.util.List;

import jedi.option.Option;
import jedi.option.Options;

public class CollectionUtil {

	public static <T> Option<T> listElement( List<T> list, int itemIndex ) {

		if ( itemIndex >= 0 && itemIndex < list.size() ) {
			return Options.some( list.get(itemIndex) );
		}

		return Options.none();
	}
	
}
