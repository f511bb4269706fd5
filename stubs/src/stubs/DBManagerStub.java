/*
 * Stand-in, not the real thing: a DBManager whose custom DBs keep their values in a file, so that
 * they survive a restart.
 */
package stubs;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

class DBManagerStub implements DBManager {
  private File dir;
  private Hashtable dbs = new Hashtable();

  DBManagerStub(File dir) {
    this.dir = dir;
  }

  public DB getCustomDB(String name) {
    return getCustomDB(name, dir);
  }

  public synchronized DB getCustomDB(String name, File dir) {
    File file = new File(dir, name + ".db");
    DB db = (DB) dbs.get(file);
    if (db == null) {
      db = new FileDB(file);
      dbs.put(file, db);
    }
    return db;
  }

  /** Values under their keys joined with '/', the whole table written at every change. */
  static class FileDB implements DB {
    private File file;
    private Hashtable values = new Hashtable();

    FileDB(File file) {
      this.file = file;
      if (file.exists()) {
        try {
          ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
          try {
            values = (Hashtable) in.readObject();
          } finally {
            in.close();
          }
        } catch (Exception e) {
          System.err.println("[DB stand-in] Could not read " + file + ": " + e);
        }
      }
    }

    private static String path(String[] key) {
      return String.join("/", key);
    }

    public synchronized Object getValue(String[] key) {
      return values.get(path(key));
    }

    public synchronized void setValue(String[] key, Object value, byte type) throws IOException {
      values.put(path(key), value);
      file.getParentFile().mkdirs();
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
      try {
        out.writeObject(values);
      } finally {
        out.close();
      }
    }
  }
}
