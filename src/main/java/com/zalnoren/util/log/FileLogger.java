package com.zalnoren.util.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Writes entries to the plain-text file log.txt in a directory. Past the maximum size the file
 * becomes the gzip backup log1.gz, older backups moving up to log2.gz and so on; backups past the
 * maximum count are deleted.
 */
public class FileLogger extends AsyncLogger {
  private static final byte[] NEW_LINE = System.getProperty("line.separator").getBytes();

  protected File dir;
  private File current;
  private OutputStream out;
  private long size;
  private int backups;
  private int maxBackups;
  private int maxFileSize;

  /**
   * @param dir the directory of the files
   * @param backups the backup files left by the last run
   */
  public FileLogger(File dir, int backups) {
    this.dir = dir;
    current = new File(dir, "log.txt");
    this.backups = backups;
    while (this.backups > 0 && !backup(this.backups).exists()) {
      this.backups--;
    }
    while (backup(this.backups + 1).exists()) {
      this.backups++;
    }
  }

  private File backup(int no) {
    return new File(dir, "log" + no + ".gz");
  }

  protected synchronized void writeEntries(String[] texts) {
    try {
      for (int i = 0; i < texts.length; i++) {
        if (out == null) {
          dir.mkdirs();
          size = current.length();
          out = new FileOutputStream(current, true);
        }
        byte[] data = texts[i].getBytes("UTF-8");
        out.write(data);
        out.write(NEW_LINE);
        size += data.length + NEW_LINE.length;
        if (maxFileSize > 0 && size >= maxFileSize) {
          makeBackup();
        }
      }
      if (out != null) {
        out.flush();
      }
    } catch (IOException e) {
      System.err.println("[FileLogger] Could not write to " + current + ": " + e);
    }
  }

  /** Moves the current file into a new backup log1.gz. */
  private void makeBackup() throws IOException {
    closeFile();
    for (int i = backups; i > 0; i--) {
      if (i >= maxBackups) {
        backup(i).delete();
      } else {
        backup(i).renameTo(backup(i + 1));
      }
    }
    backups = Math.min(backups + 1, maxBackups);
    if (maxBackups > 0) {
      copy(current, new GZIPOutputStream(new FileOutputStream(backup(1))));
    }
    current.delete();
  }

  private void closeFile() {
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
      }
      out = null;
    }
  }

  /** Copies the file into out, then closes out. */
  private static void copy(File from, OutputStream out) throws IOException {
    try {
      InputStream in = new FileInputStream(from);
      try {
        in.transferTo(out);
      } finally {
        in.close();
      }
    } finally {
      out.close();
    }
  }

  public int getBackupFilesCount() {
    return backups;
  }

  public int getMaxBackups() {
    return maxBackups;
  }

  public synchronized void setMaxBackups(int maxBackups) {
    this.maxBackups = maxBackups;
  }

  /** In bytes. */
  public int getMaxFileSize() {
    return maxFileSize;
  }

  public synchronized void setMaxFileSize(int maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

  /** The current file, when written yet, and the backups, newest first. */
  public synchronized File[] getFiles() {
    Vector files = new Vector(backups + 1);
    if (current.exists()) {
      files.addElement(current);
    }
    for (int i = 1; i <= backups; i++) {
      files.addElement(backup(i));
    }
    File[] result = new File[files.size()];
    files.copyInto(result);
    return result;
  }

  /** Reads a file of this logger, after writing what waits. */
  public InputStream getInputStream(File f) throws IOException {
    flush();
    return new FileInputStream(f);
  }

  public synchronized void copyTo(File target) throws IOException {
    flush();
    target.mkdirs();
    File[] files = getFiles();
    for (int i = 0; i < files.length; i++) {
      copy(files[i], new FileOutputStream(new File(target, files[i].getName())));
    }
  }

  /** Deletes the files; true when all are gone. */
  public synchronized boolean delete() {
    closeFile();
    File[] files = getFiles();
    boolean deleted = true;
    for (int i = 0; i < files.length; i++) {
      deleted &= files[i].delete();
    }
    backups = 0;
    return deleted;
  }

  public synchronized void close() {
    super.close();
    closeFile();
  }
}
