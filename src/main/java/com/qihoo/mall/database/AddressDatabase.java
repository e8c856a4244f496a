/*
 * Keeps a working copy of the bundled address SQLite database in the app's files directory. If the
 * file is missing, or it opens with a version of 0 or less, the raw resource is copied over it
 * before opening. getInstance gives one instance per process. openDatabase replaces the held
 * handle on each call and close closes the latest one, so callers pair each open with a close.
 */
package com.qihoo.mall.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.mall.R;
import com.qihoo.mall.util.ImageFileUtil;

import java.io.File;
import java.io.InputStream;

public final class AddressDatabase {

    /**
     * Kept from the first getInstance call; contexts passed in later calls are ignored.
     */
    private Context context;
    private SQLiteDatabase database;
    private static AddressDatabase instance = null;

    private File dbFile;

    private AddressDatabase(Context context) {
        this.context = context;
        this.dbFile = new File(context.getFilesDir().getAbsolutePath(), "address.s3db");
    }

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AddressDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AddressDatabase(context);
        }
        return instance;
    }

    // Copies the bundled address database from the raw resources and opens it
    private SQLiteDatabase copyAndOpen() {
        InputStream in = context.getResources().openRawResource(R.raw.address);
        ImageFileUtil.saveStream(in, dbFile);
        return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
    }

    public final SQLiteDatabase openDatabase() {
        // A missing file, as on first launch, goes straight to the copy.
        if (!dbFile.exists()) {
            database = copyAndOpen();
        } else {
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            String versionInfo = "Sqlite DB version: " + database.getVersion();
            if (database.getVersion() <= 0) { // Uninitialised database, copy it again
                // The open handle is closed before the file underneath it is overwritten and
                // reopened.
                database.close();
                database = copyAndOpen();
            }
        }

        return database;
    }

    /**
     * The null check covers a close that comes before any open.
     */
    public final void close() {
        if (database != null)
            database.close();
    }

}
