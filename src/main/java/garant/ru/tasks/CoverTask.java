/*
 * Loads a cover bitmap for each DocumentState in the list given to execute and stores it in that
 * item's normalBitmap. Each image comes either from a filesystem path or from an asset, and asset
 * images are shrunk to at most a third of the screen width. The responder hears of the start on
 * the UI thread and of each loaded item's index from the worker thread. It finally gets the same
 * list back, or null if anything other than a missing file was thrown.
 */
package garant.ru.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ICoverResponder;
import garant.ru.object.DocumentState;
import garant.ru.utils.Params;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import utils.reznic.net.Utils;

public class CoverTask extends AsyncTask<ArrayList<DocumentState>, Void, ArrayList<DocumentState>> {

    ICoverResponder responder;
    Context context;
    /**
     * True means bitmapPath is a filesystem path decoded without scaling; false means it names an
     * asset.
     */
    private boolean tempPath = false;

    public CoverTask(ICoverResponder responder, Context context,boolean tempPath) {
        this.responder = responder;
        this.context = context;
        this.tempPath = tempPath;
    }

    @Override
    protected void onPreExecute() {
        responder.onCoverTaskStarted(GarantActivity.TASK.COVER);
    }

    @Override
    protected ArrayList<DocumentState> doInBackground(ArrayList<DocumentState>... params) {
        try {
            int index = 0;
            // Items whose image fails to load are skipped and keep their previous normalBitmap.
            // index counts only loaded items, so if the second of three fails, the updates are 0
            // and 1.
            for (DocumentState ds : params[0]) {
                Bitmap bitmap = null;
                try {
                    bitmap = getBitmap(ds.bitmapPath, context,tempPath);
                }catch (FileNotFoundException e){
                    Utils.LOG.w(getClass(),ds.bitmapPath+" description: "+e.getLocalizedMessage());
                }
                if(bitmap==null){
                    Utils.LOG.w(getClass(),ds.bitmapPath+" = null");
                    continue;
                }
                ds.normalBitmap = bitmap;
                responder.onCoverTaskUpdate(index);
                index++;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Utils.LOG.e(getClass(),e,"CoverTask.doInBackground");
            // Bitmaps already assigned before the failure stay on their items even though the
            // responder receives null.
            return null;
        }
        // Returns the caller's own list, now mutated in place.
        return params[0];
    }

    @Override
    protected void onPostExecute(ArrayList<DocumentState> result) {
        responder.onCoverTaskFinished(result);
    }

    /**
     * Only shrinks: any factor of 1 or more returns the input object unchanged. A factor of 0.5 on
     * a 400×300 bitmap gives a new 200×150 filtered bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap mBitmap, float scaleFactor) {
        if (scaleFactor >= 1) {
            return mBitmap; // no need to scale
        }

        Matrix transformation = new Matrix();
        transformation.setScale(scaleFactor, scaleFactor);
        return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), transformation, true);
    }

    public static Bitmap getBitmap(String URL,Context context,boolean tempPath) throws Exception {
        BufferedInputStream bis = null;
        Bitmap bmp = null;
        if(tempPath){
            bmp = BitmapFactory.decodeFile(URL);
        }else {
            try {
                bis = new BufferedInputStream(context.getAssets().open(
                        URL));
                bmp = BitmapFactory.decodeStream(bis);
                // Example: with screenW 1080 the limit is 360, so a 720-wide asset gets factor
                // 360/720 = 0.5. The 1.0f keeps the division in floating point.
                if (bmp != null && bmp.getWidth() > Params.screenW / 3) {

                    bmp = scaleBitmap(bmp, (Params.screenW / 3) / (1.0f * bmp.getWidth()));
                }
            } finally {
                // Runs even when decoding throws, so the asset stream is closed on every path that
                // opened it.
                try {
                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception e) {
                    bis.close();
                    Utils.LOG.e(CoverTask.class, e);
                    return null;
                }
            }
        }

        return bmp;
    }
}
