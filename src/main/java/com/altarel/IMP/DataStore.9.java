package com.altarel.IMP;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.util.IMPUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Every public method synchronizes on this instance and swallows database errors instead of
 * throwing. Disk I/O and disk-full errors go to the matching IMPUtil alert, and anything else is
 * printed. Callers therefore get null, 0 or a partial result rather than an exception.
 */
public class DataStore extends RPMedia {
    private static Context mContext = null;
    private SQLiteDatabase mDB;

    public synchronized ArrayList<String> getExtDirPathList() {
        ArrayList<String> vItems = null;
        Cursor c = null;

        if (mDB != null) {
            try {
                vItems = new ArrayList<>();
                if (mDB != null) {
                    c = mDB.rawQuery("SELECT path FROM video_keydir WHERE extStorage = '1' order by path asc ", null);

                    while (c.moveToNext()) {
                        vItems.add(c.getString(c.getColumnIndex("path")));
                    }
                }

            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(c);
            }

        }

        return vItems;
    }

    public synchronized int saveToKeyDir(HashSet<String> selectedPaths) {

        int iCount = 0;

        if (mDB != null) {
            try {
                beginTransaction();

                // This clears every video_keydir row, including the extStorage = 1 rows written by
                // saveToExtDir. Call this before saveToExtDir, or the external directories are
                // lost.
                mDB.execSQL("DELETE FROM  video_keydir");

                for (String path : selectedPaths) {

                    String pPath = path;

                    File file = new File(pPath);

                    // Paths that no longer exist on disk are skipped and not counted. An empty set
                    // leaves the table empty and returns 0.
                    if (file.exists()) {
                        mDB.execSQL("insert into  video_keydir(path, " +
                                        "extStorage)" +
                                        " VALUES(?,?)",
                                new Object[]{path, 0});

                        // This counts inserts made so far. If a later insert throws, the count can
                        // be nonzero even though the transaction was never marked successful.
                        iCount++;
                    }
                }

                // This is reached only when every insert succeeded. A null set throws on
                // iteration, is caught below, and skips this line.
                setTransactionSuccessful();
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransaction();
            }
        }

        return iCount;
    }

    public synchronized int saveToExtDir(HashSet<String> selectedPaths) {

        int iCount = 0;

        if (mDB != null) {
            try {
                beginTransaction();

                // This appends without clearing, so calling it twice with the same path adds the
                // row again unless the schema forbids it.
                for (String path : selectedPaths) {

                    String pPath = path;

                    File file = new File(pPath);

                    if (file.exists()) {
                        mDB.execSQL("INSERT INTO  video_keydir(path, " +
                                        "extStorage) VALUES(?,?)",
                                new Object[]{pPath, 1});

                        iCount++;
                    }
                }

                setTransactionSuccessful();
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransaction();
            }
        }

        return iCount;
    }

    public synchronized FileListItem addDefautKeyDir() {
        FileListItem item = null;
        // The item is built and returned whenever the database is open, even if the insert below
        // fails. Null means only that mDB is null.
        if (mDB != null) {
            item = new FileListItem();
            item.setName("sdcard");
            item.setPath(IMPUtil.getExternalStoragePath());
            item.setMediaType("Directory");
            item.setFileType("Directory");
            item.setParentPath("root");
            item.setMediaCount(0);
            item.setKeyDir(true);
            item.setFileSize(0L);
            item.setTopDirName("root");

            try {
                // Wipes all of video_meta so the root entry is the only row. These two statements
                // are not in a transaction, so a failing insert leaves the table empty.
                mDB.execSQL("delete from  video_meta");
                // The Boolean keyDir is bound as 1 or 0, which is what the queries below match as
                // '1' and '0'.
                mDB.execSQL("INSERT INTO  video_meta(name," +
                                " path," +
                                " mediaType," +
                                " fileType," +
                                " parent," +
                                " mediaCount," +
                                " fileSize," +
                                " keyDir," +
                                " topDir) VALUES(?,?,?,?,?,?,?,?,?)",
                        new Object[]{item.getName(), item.getPath(),
                                item.getMediaType(), item.getFileType(),
                                item.getParentPath(), item.getMediaCount(),
                                item.getFileSize(), item.isKeyDir(),
                                item.getTopDirName()});
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    public synchronized FileListItem addSpecialKeyDir(String rootPath) {
        FileListItem item = null;
        if (mDB != null) {
            item = new FileListItem();
            item.setName("sdcard");
            item.setPath(rootPath);
            item.setMediaType("Directory");
            item.setFileType("Directory");
            item.setParentPath("root");
            item.setMediaCount(0);
            item.setKeyDir(true);
            item.setFileSize(0L);
            item.setTopDirName("root");

            try {
                // This uses the same wipe-then-insert as addDefautKeyDir, with a caller-chosen
                // path instead of the external storage path.
                mDB.execSQL("delete from  video_meta");
                mDB.execSQL("INSERT INTO  video_meta(name," +
                                " path," +
                                " mediaType," +
                                " fileType," +
                                " parent," +
                                " mediaCount," +
                                " fileSize," +
                                " keyDir," +
                                " topDir) VALUES(?,?,?,?,?,?,?,?,?)",
                        new Object[]{item.getName(), item.getPath(),
                                item.getMediaType(), item.getFileType(),
                                item.getParentPath(), item.getMediaCount(),
                                item.getFileSize(), item.isKeyDir(),
                                item.getTopDirName()});
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    public synchronized FileListItem addExternalKeyDir(String extStorePath) {
        FileListItem item = null;

        if (mDB != null) {
            item = new FileListItem();
            item.setName("sdcard");
            item.setPath(extStorePath);
            item.setMediaType("Directory");
            item.setFileType("Directory");
            item.setParentPath("root");
            item.setMediaCount(0);
            item.setKeyDir(true);
            item.setFileSize(0L);
            item.setTopDirName("root");

            try {

                // This does not delete first, so it adds beside the entry written by
                // addDefautKeyDir or addSpecialKeyDir. It must run after them, since either of
                // those would remove this row.
                mDB.execSQL("INSERT INTO  video_meta(name," +
                                " path," +
                                " mediaType," +
                                " fileType," +
                                " parent," +
                                " mediaCount," +
                                " fileSize," +
                                " keyDir," +
                                " topDir) VALUES(?,?,?,?,?,?,?,?,?)",
                        new Object[]{item.getName(), item.getPath(),
                                item.getMediaType(), item.getFileType(),
                                item.getParentPath(), item.getMediaCount(),
                                item.getFileSize(), item.isKeyDir(),
                                item.getTopDirName()});
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    /**
     * Counts non-directory rows whose parent is storePath and whose topDir is "unknown".
     * extStorage true selects keyDir 0, and false selects keyDir 1. Returns 0 when closed or on
     * error.
     */
    public synchronized int getMediaCntAtSDRootDir(String storePath, boolean extStorage) {
        int count = 0;

        Cursor c = null;

        if (mDB != null) {
            try {
                if (extStorage) {
                    // SQLite column names are case-insensitive, so topdir here is the topDir
                    // column written above.
                    c = mDB.rawQuery("SELECT count(*) FROM "
                                    + " video_meta WHERE mediaType != 'Directory' and keyDir = '0' and topdir = ? "
                                    + "and parent = ?",
                            new String[]{"unknown", storePath});
                } else {
                    c = mDB.rawQuery("SELECT count(*) FROM "
                                    + " video_meta WHERE mediaType != 'Directory' and keyDir = '1' and topdir = ? "
                                    + "and parent = ?",
                            new String[]{"unknown", storePath});
                }

                // count(*) always yields one row, so this is false only if the query itself
                // failed.
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                closeCursor(c);
            }
        }

        return count;
    }

    /**
     * This uses the same filter as getMediaCntAtSDRootDir, so for equal arguments the list size
     * matches that count. Rows are sorted by name.
     */
    public synchronized ArrayList<FileListItem> getFileListAtSDRootDir(String storePath, boolean extStorage) {
        ArrayList<FileListItem> list = null;

        Cursor c = null;
        FileListItem item;

        if (mDB != null) {
            try {
                // The list is created before the query, so null means the database is closed. An
                // error while reading returns the rows read so far.
                list = new ArrayList<>();

                if (extStorage) {
                    c = mDB.rawQuery("select * from  video_meta  where mediaType != "
                                    + "'Directory' and keyDir = '0' and topdir = ? and parent = ? order by name asc",
                            new String[]{"unknown", storePath});
                } else {
                    c = mDB.rawQuery("select * from  video_meta  where mediaType != "
                                    + "'Directory' and keyDir = '1' and topdir = ? and parent = ? order by name asc",
                            new String[]{"unknown", storePath});
                }

                // getColumnIndex gives -1 for a missing column, which makes the getter throw. The
                // catch below then ends the loop with a partial list.
                while (c.moveToNext()) {
                    item = new FileListItem();

                    item.setName(c.getString(c.getColumnIndex("name")));
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
                    item.setFileType(c.getString(c.getColumnIndex("fileType")));
                    item.setParentPath(c.getString(c.getColumnIndex("parent")));
                    item.setMediaCount(c.getInt(c.getColumnIndex("mediaCount")));
                    // Any nonzero cantPlay value counts as unplayable.
                    item.setCantPlay(c.getInt(c.getColumnIndex("cantPlay")) != 0);
                    item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
                    item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
                    item.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));

                    list.add(item);
                }
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                closeCursor(c);
            }
        }

        return list;
    }

    /**
     * This matches on topDir alone with no parent filter, so files at any depth under that top
     * directory are returned.
     */
    public synchronized ArrayList<FileListItem> getFileListAtTopDir(String topDirpath, boolean extStorage) {
        ArrayList<FileListItem> list = null;

        Cursor c = null;
        FileListItem item;

        if (mDB != null) {
            try {
                list = new ArrayList<>();

                if (extStorage) {
                    c = mDB.rawQuery("select * from  video_meta  where mediaType != "
                                    + "'Directory' and topDir = ? and keyDir = '0' order by name asc",
                            new String[]{topDirpath});
                } else {
                    c = mDB.rawQuery("select * from  video_meta  where mediaType != "
                                    + "'Directory' and topDir = ? and keyDir = '1' order by name asc",
                            new String[]{topDirpath});
                }


                while (c.moveToNext()) {
                    item = new FileListItem();

                    item.setName(c.getString(c.getColumnIndex("name")));
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
                    item.setFileType(c.getString(c.getColumnIndex("fileType")));
                    item.setParentPath(c.getString(c.getColumnIndex("parent")));
                    item.setMediaCount(c.getInt(c.getColumnIndex("mediaCount")));
                    item.setCantPlay(c.getInt(c.getColumnIndex("cantPlay")) != 0);
                    item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
                    item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
                    item.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));

                    list.add(item);
                }
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                closeCursor(c);
            }
        }

        return list;
    }

    public synchronized ArrayList<FileListItem> getAllSubFileListAtSDRootDir(boolean extStorage) {
        ArrayList<FileListItem> list = null;
        Cursor c = null;
        FileListItem item;

        if (mDB != null) {
            try {
                list = new ArrayList<>();

                // Unlike the other queries, true here applies no keyDir filter and returns files
                // of both kinds. False returns only keyDir 1 rows.
                if (extStorage) {
                    c = mDB.rawQuery("select * from video_meta where mediaType != "
                            + "'Directory' order by name asc", null);
                } else {
                    c = mDB.rawQuery("select * from video_meta where mediaType != "
                                    + "'Directory' and keyDir = '1' order by name asc",
                            null);
                }

                while (c.moveToNext()) {
                    item = new FileListItem();

                    item.setName(c.getString(c.getColumnIndex("name")));
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
                    item.setFileType(c.getString(c.getColumnIndex("fileType")));
                    item.setParentPath(c.getString(c.getColumnIndex("parent")));
                    item.setMediaCount(c.getInt(c.getColumnIndex("mediaCount")));
                    item.setCantPlay(c.getInt(c.getColumnIndex("cantPlay")) != 0);
                    item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
                    item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
                    item.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));

                    list.add(item);
                }
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                closeCursor(c);
            }
        }

        return list;
    }
}
