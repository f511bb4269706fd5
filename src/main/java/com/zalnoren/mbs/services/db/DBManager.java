package com.zalnoren.mbs.services.db;

import java.io.File;

/**
 * Service handing out named custom DBs.
 */
public interface DBManager {
  DB getCustomDB(String name);

  /** The DB kept in the given directory. */
  DB getCustomDB(String name, File dir);
}
