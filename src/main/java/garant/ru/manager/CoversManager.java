/*
 * Gives documents their cover image paths and starts loading the images. initPath picks a file
 * suffix from the screen density, orientation and size in Params, the hard-coded line then
 * replaces that choice, and each DocumentState gets a path built from its rowID in either the
 * SD-card or the relative covers folder, depending on Const.tempPath. loadCovers hands a copy of
 * the list to a CoverTask, which reports to the responder.
 */
package garant.ru.manager;

import android.content.Context;
import android.util.DisplayMetrics;

import garant.ru.interfaces.ICoverResponder;
import garant.ru.object.DocumentState;
import garant.ru.tasks.CoverTask;
import garant.ru.utils.Const;
import garant.ru.utils.Params;

import java.util.ArrayList;

public class CoversManager {
	private final static String COVERS_PATH = "Covers/cover_";
	private final static String COVERS_TEMP_PATH = "/mnt/sdcard/garant.ru/Covers/cover_";
    /**
     * Holds the last task started; each loadCovers call replaces it.
     */
    public CoverTask task = null;
    private ICoverResponder responder;
    private Context context;
	
	public CoversManager(ICoverResponder responder, Context context) {
		this.responder = responder;
		this.context = context;
	}
	
	@SuppressWarnings("unchecked")
	public void loadCovers(ArrayList<DocumentState> list) {
		// The task gets its own list, so adding to or removing from the caller's list afterwards
		// does not change the set being loaded.
		ArrayList<DocumentState> tmp = new ArrayList<DocumentState>();
		tmp.addAll(list);
		task = new CoverTask(responder, context, Const.tempPath);
		task.execute(tmp);
	}
	
	public static void initPath(ArrayList<DocumentState> list) {	
		String sufix = "-";
		String extension = ".png";
		
		// Only these four densities are handled; any other leaves the suffix as the bare "-".
		switch(Params.screenDensityDPI) {
		  case DisplayMetrics.DENSITY_LOW: {
			  if(Params.screenIsPortrait) {
				  if(Params.screenW <= 240) {
					  if(Params.screenH <= 320) 
						  sufix += "Portrait";
					  else
					      sufix += "Portrait~ipad";
				  }
				  else if(Params.screenW > 240 && Params.screenW <= 480) {
					  sufix += "Portrait@2x";
				  }
				  else if(Params.screenW > 480) {
					  sufix += "Portrait@2x~ipad";
				  }					  
			  }
			  else {
				  if(Params.screenW <= 320) {
					  sufix += "Landscape";
				  }
				  else if(Params.screenW > 320 && Params.screenW < 432) {
					  sufix += "Landscape~ipad";
				  }
				  else if(Params.screenW > 432 && Params.screenW <= 854) {
					  sufix += "Landscape@2x";
				  }
				  else if(Params.screenW > 854) {
					  sufix += "Landscape@2x~ipad";
				  }					  
			  }
			  break;
		  }
		  case DisplayMetrics.DENSITY_MEDIUM: {
			  if(Params.screenIsPortrait) {
				  if(Params.screenW <= 320) {
					  sufix += "Portrait";
				  }
				  else if(Params.screenW > 320 && Params.screenW <= 600) {
					  sufix += "Portrait@2x";
				  }
				  else if(Params.screenW > 600) {
					  sufix += "Portrait@2x~ipad";
				  }					  
			  }
			  else {
				  if(Params.screenW <= 480) {
					  sufix += "Landscape~ipad";
				  }
				  else if(Params.screenW > 480 && Params.screenW <= 854) {
					  sufix += "Landscape@2x";
				  }
				  else if(Params.screenW > 854) {
					  sufix += "Landscape@2x~ipad";
				  }					  
			  }
			  break;
		  }
		  case DisplayMetrics.DENSITY_HIGH: {
			  if(Params.screenIsPortrait) {
				  if(Params.screenW <= 600) {
					  if(Params.screenH <= 640)				  
					      sufix += "Portrait";
					  else
						  sufix += "Portrait@2x";
				  }
				  else if(Params.screenW > 600) {
					  sufix += "Portrait@2x~ipad";
				  }					  
			  }
			  else {
				  if(Params.screenW <= 640) {
					  sufix += "Landscape";
				  }
				  else if(Params.screenW > 640 && Params.screenW <= 1024) {
					  sufix += "Landscape@2x";
				  }
				  else if(Params.screenW > 1024) {
					  sufix += "Landscape@2x~ipad";
				  }					  
			  }
			  break;
		  }
		  case DisplayMetrics.DENSITY_XHIGH: {
			  if(Params.screenIsPortrait) {
				  if(Params.screenH <= 640) {
					  sufix += "Portrait~ipad";
				  }
				  else if(Params.screenW > 640) {
					  sufix += "Portrait@2x~ipad";
				  }					  
			  }
			  else {
				  if(Params.screenW <= 960) {
					  sufix += "Landscape~ipad";
				  }
				  else if(Params.screenW > 960) {
					  sufix += "Landscape@2x~ipad";
				  }
			  }
			  break;
		  }
		}
      
		// the same cover size is used for every screen
		sufix = "-Portrait@2x";
		
		for(DocumentState ds : list) {
			if(Const.tempPath)
			    ds.bitmapPath = COVERS_TEMP_PATH + (ds.rowID >> 32) + sufix + extension;
			else
				ds.bitmapPath = COVERS_PATH + (ds.rowID >> 32) + sufix + extension;
		}
	}
}
