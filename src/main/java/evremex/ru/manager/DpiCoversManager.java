/*
 * Gives every document its cover image path and starts loading covers in the background. initPath
 * picks a file-name suffix from the screen size class. It writes a path into each DocumentState's
 * bitmapPath, under the external temp folder or the relative Covers folder, depending on
 * Const.tempPath. loadCovers hands a copy of the list to a CoverTask, which reports to the
 * ICoverResponder given at construction.
 */
package evremex.ru.manager;

import android.content.Context;
import android.content.res.Configuration;

import garant.ru.interfaces.ICoverResponder;
import garant.ru.object.DocumentState;
import garant.ru.tasks.CoverTask;
import garant.ru.utils.Const;

import evremex.ru.EvreMexActivity;

import java.util.ArrayList;

public class DpiCoversManager {

    public CoverTask task = null;

    private ICoverResponder activity;
    private Context context;

    private static final String COVERS_PATH = "Covers/cover_";
    private static final String COVERS_TEMP_PATH = "/mnt/sdcard/garant.ru/Covers/cover_";

    public DpiCoversManager(ICoverResponder activity, Context context){
        this.activity = activity;
        this.context = context;
    }

    public void loadCovers(ArrayList<DocumentState> list){
        // The task gets its own list, so it iterates a snapshot even if the caller's list changes
        // later; the DocumentState objects inside are still shared with the caller.
        ArrayList<DocumentState> copy = new ArrayList<DocumentState>();
        copy.addAll(list);

        task = new CoverTask(activity, context, Const.tempPath);
        task.execute(copy);
    }


    public static void initPath(ArrayList<DocumentState> list, EvreMexActivity activity){
        // Masking keeps only the size class bits of screenLayout.
        int scrLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        String urlSufix = "-Portrait@2x";
        String extension = ".png";

        // Only XLARGE screens get the ~xlarge suffix; every other class, including an undefined
        // one, uses the plain suffix.
        switch (scrLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                urlSufix = "-Portrait@2x";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                urlSufix = "-Portrait@2x";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                urlSufix = "-Portrait@2x";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                urlSufix = "-Portrait@2x~xlarge";
                break;
            default:
                urlSufix = "-Portrait@2x";
        }


       for(DocumentState ds : list){
           // covers are taken from the temporary external path

           if(Const.tempPath){
               ds.bitmapPath = COVERS_TEMP_PATH + (ds.rowID >> 32) + urlSufix + extension;
           }
           else {
               //if app installed to inner Filesystem
               ds.bitmapPath = COVERS_PATH + (ds.rowID >> 32) + urlSufix + extension;
           }


        }

    }




}
