package net.nightwhistler.nucular.parser.opensearch;

import java.util.ArrayList;
import java.util.List;

import jedi.option.Option;
import jedi.option.Options;

import net.nightwhistler.nucular.atom.Link;

/**
 * Description of how to do an OpenSearch Query.
 * Contains a number of {@link Link} instances for different types of content.
 * 
 * Right now, only supports Atom links.
 * 
 */
public class SearchDescription {

	private List<Link> links = new ArrayList<Link>();
	
	public void addLink( Link link ) {		
		this.links.add( link );
	}
	
	/**
	 * Returns the first link, in insertion order, whose type is exactly application/atom+xml;
	 * returns none when no link matches.
	 */
	public Option<Link> getSearchLink() {
		
		for ( Link link : links ) {			
			if ( "application/atom+xml".equals( link.getType()) ) {
				return Options.some(link);
			}
		}
		
		return Options.none();
	}
}
