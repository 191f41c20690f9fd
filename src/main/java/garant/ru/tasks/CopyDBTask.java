/*
 * Copies a bundled database out of the app's assets into DBManager.DB_PATH on a background thread.
 * It first checks for a "<DB_PATH>_lock" marker file and creates it before doing anything else.
 * The expected size in bytes comes from the "dbinfo" asset. When the existing file's size differs,
 * the assets "db1", "db2", … are concatenated in order into the file. The callback is told on the
 * UI thread when the work starts and when it finishes, with null on success or an error string
 * otherwise.
 */
package garant.ru.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.yandex.metrica.YandexMetrica;

import garant.ru.GarantActivity;
import garant.ru.manager.DBManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.reznic.net.Utils;
import utils.reznic.net.interfaces.IProgressSF;

public class CopyDBTask extends AsyncTask<Context, Integer, String> {

    private IProgressSF callback;
    /**
     * Monitor held while the marker file is checked and then written, so those two steps run as
     * one block within this instance.
     */
    private final Object lock = new Object();

    public CopyDBTask(IProgressSF callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStartLoading();
        }
    }

    @Override
    protected String doInBackground(Context... params) {
        boolean locked = false;
        synchronized (lock) {
            if (canWriteDB()) {
                writeLock();
                locked = true;
            } else {
                // Another run's marker exists, so nothing is copied and the marker is left alone;
                // onPostExecute hands this string to the callback.
                return "fileislocked";
            }
        }
        try {
            // Yields -1 when "dbinfo" cannot be opened. A file size is never negative, so -1
            // always forces a copy.
            int needFileSize = getFileSize(params[0], "dbinfo");
            Utils.LOG.d(getClass(), "needFileSize: " + needFileSize);
            File path = new File(DBManager.DB_PATH);
            Utils.LOG.d(getClass(), "path: " + path.toString());
            // Creating an empty file keeps the FileInputStream below from throwing on first run.
            // Its size of 0 then differs from any positive expected size, so the copy runs.
            if (!path.exists()) {
                path.createNewFile();
            }
            FileInputStream file = new FileInputStream(DBManager.DB_PATH);
            Utils.LOG.d(getClass(), "DB file size: " + file.getChannel().size());
            // Example: dbinfo holds "2048000" and the file has 0 bytes, so the sizes differ and
            // the chunks are copied. An equal size skips the copy.
            if (file.getChannel().size() != needFileSize
                    && locked) {
                copyDataBase(params[0], needFileSize);
            }
            if (file != null) {
                file.close();
            }
            ((GarantActivity) params[0]).updateLocalStoredInformation();
        } catch (Exception e) {
            Utils.LOG.e(getClass(), e, "copyDataBase ");
            YandexMetrica.reportError("Couldn't copy docs Database!",e);
            // The exception message becomes the task result, so a non-null string reaches
            // onFinishLoading as the failure.
            return e.getMessage();
        }finally {
            Utils.LOG.d(getClass(), "deleteLock()");
            // Runs after both success and a caught failure, removing the marker this run created.
            deleteLock();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            callback.onFinishLoading(result);
        }
    }

    /**
     * FileOutputStream truncates DB_PATH first, so the output is exactly the chunk assets joined
     * in numeric order. fileSize only feeds the progress log: 512000 of 1024000 bytes logs 50%.
     */
    public void copyDataBase(Context context, int fileSize) throws IOException {
        Utils.LOG.d(getClass(), "copyDataBase...... " + fileSize);
        int fileCount = 1;
        String fileName = "db" + fileCount;
        InputStream input = null;
        OutputStream myOutput = new FileOutputStream(DBManager.DB_PATH);
        byte[] buffer = new byte[1024];
        long readed = 0;
        // Ends at the first chunk that fails to open. With db1 and db3 present but no db2, only
        // db1 is written.
        while ((input = getFile(context, fileName)) != null) {
            int length;
            while ((length = input.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
                readed = readed + length;
            }
            input.close();
            Utils.LOG.d(CopyDBTask.class, "readed: " + ((100L * readed) / fileSize) + "%");
            fileCount++;
            fileName = "db" + fileCount;
        }
        myOutput.flush();
        myOutput.close();
    }

    /**
     * Stores the current time in milliseconds as the marker's content. IOExceptions are only
     * printed, so doInBackground goes on as if the marker existed.
     */
    public void writeLock() {
        Utils.LOG.d(getClass(), "writeLock() " + DBManager.DB_PATH + "_lock");
        try {
            FileOutputStream fos = new FileOutputStream(DBManager.DB_PATH + "_lock");
            fos.write(String.valueOf(System.currentTimeMillis()).getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Static, so it can be called without an instance. It deletes the marker if present and
     * ignores the result of delete().
     */
    public static void deleteLock(){
        File file = new File(DBManager.DB_PATH + "_lock");
        if (file.exists()) {
            file.delete();
        }

    }

    /**
     * Checks only whether the marker exists. Its timestamp is never read, so a marker of any age
     * blocks the copy.
     */
    public boolean canWriteDB() {
        File file = new File(DBManager.DB_PATH + "_lock");
        if (file.exists()) {
            Utils.LOG.d(getClass(), "canWriteDB() false");
            return false;
        }
        Utils.LOG.d(getClass(), "canWriteDB() true");
        return true;
    }

    /**
     * Uses a single read of up to 1024 bytes, keeps only the bytes returned, and parses them with
     * -1 as the fallback. A text of "2048000" yields 2048000.
     */
    private int getFileSize(Context context, String name) throws Exception {
        InputStream input = getFile(context, name);
        if (input != null) {
            byte[] b = new byte[1024];
            byte[] newbyte = null;
            int bufLen = input.read(b);
            input.close();

            newbyte = new byte[bufLen];
            System.arraycopy(b, 0, newbyte, 0, newbyte.length);

            return Utils.stringToInt(new String(newbyte), -1);
        }
        return -1;
    }

    /**
     * Returns null rather than throwing when an asset cannot be opened; copyDataBase's loop relies
     * on that null to stop.
     */
    private InputStream getFile(Context context, String name) {
        InputStream input = null;
        try {
            input = context.getAssets().open(name);
        } catch (Exception e) {
            e.printStackTrace();
            input = null;
        }
        return input;
    }
}
