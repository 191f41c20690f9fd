/*
 * Declares SearchCallBack, the interface a caller implements to receive a query string as a plain
 * String, beside an injected Android Context.
 */
package net.nightwhistler.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.google.inject.Inject;

public class DialogFactory {
	
	@Inject
	private Context context;

	public void showSearchDialog( int title, int message, SearchCallBack callBack ) {	
		 
	}
	
	public AlertDialog buildAboutDialog () {

	
		return null;
		
	}
	
	public interface SearchCallBack {
		
		public void performSearch( String query );
		
	}
	
}
