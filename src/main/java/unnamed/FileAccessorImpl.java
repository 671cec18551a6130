/*
 * Implements FileAccessor on java.io.File for a URL whose first seven characters are a scheme
 * prefix, and keeps the full URL for getPath and for error messages. Each open method stores the
 * stream it creates in a field, and the data streams wrap the plain ones. isOpen therefore reports
 * whether any stream is held, and close closes and clears all four fields. Space figures come from
 * StatFs on the parent path, while several setters and size queries do nothing or return 0.
 */
package unnamed;

import android.os.StatFs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

public class FileAccessorImpl
  implements FileAccessor
{
  DataInputStream is;
  DataOutputStream dos;
  File f;
  String path;
  InputStream inputStream;
  OutputStream outputStream;

  public FileAccessorImpl(String url, int mode)
  {
    // mode is not used; a url shorter than seven characters makes the substring below throw
    // StringIndexOutOfBoundsException.
    this.path = url;
    // Strips the 7-character URL scheme prefix to get the file system path.
    this.f = new File(url.substring(7));
  }

  @Override
  public long lastModified()
  {
    return this.f.lastModified();
  }

  @Override
  public boolean isOpen()
  {
    // True while any of the four stream fields is set; close nulls them, so after a complete close
    // this returns false.
    return (this.is != null) || (this.dos != null) || (this.inputStream != null) || (this.outputStream != null);
  }

  @Override
  public long getFreeSpace()
  {
    StatFs statFs = new StatFs(getParentPath());
    // Casting to long before multiplying keeps the product from overflowing int: 3,000,000 blocks
    // of 4096 bytes is 12,288,000,000 bytes.
    return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
  }

  @Override
  public void setLength(long length)
    throws IOException
  {
  }

  @Override
  public void makeDirectory()
    throws IOException
  {
    // mkdir creates only the last path level, so the parent directory must already exist.
    this.f.mkdir();
  }

  @Override
  public Enumeration list(String filter, boolean includeHidden)
    throws IOException
  {
    return new FileFinder(this.f, includeHidden).find(filter);
  }

  @Override
  public long getTotalSpace()
  {
    // Not computed; returns 0.
    return 0L;
  }

  @Override
  public void setHidden(boolean hidden)
    throws IOException
  {
  }

  @Override
  public void delete()
    throws IOException
  {
    // File.delete only returns false, so this turns failure into an exception, for example for a
    // missing file or a non-empty directory.
    if (!this.f.delete()) {
      throw new IOException("cannot delete " + this.path);
    }
  }

  @Override
  public void setDirectory(String path)
    throws IOException
  {
  }

  @Override
  public long getLength()
    throws IOException
  {
    return this.f.length();
  }

  @Override
  public long getUsedSpace()
  {
    // Not computed; returns 0.
    return 0L;
  }

  @Override
  public boolean isDirectory()
  {
    return this.f.isDirectory();
  }

  @Override
  public void rename(String newName)
    throws IOException
  {
    // The new name resolves against the parent directory, so /a/b.txt renamed to c.txt becomes
    // /a/c.txt.
    File target = new File(getParentPath(), newName);
    this.f.renameTo(target);
  }

  @Override
  public void setWritable(boolean writable)
    throws IOException
  {
  }

  @Override
  public void createNewFile()
    throws IOException
  {
    this.f.createNewFile();
  }

  @Override
  public String getParentPath()
  {
    String filePath = this.f.getPath();
    // Splits at the last '/': /sdcard/data/x.bin gives /sdcard/data, a top-level /x gives an empty
    // string, and a path with no slash comes back whole.
    int slash = filePath.lastIndexOf('/');
    if (slash == -1)
    {
      return filePath;
    }

    return filePath.substring(0, slash);
  }

  @Override
  public OutputStream openOutputStream() throws IOException
  {
    // FileOutputStream truncates any existing content of the file on opening.
    this.outputStream = new FileOutputStream(this.f);
    return this.outputStream;
  }

  @Override
  public void close() throws IOException
  {
    // Wrappers are closed before the streams beneath them; if one close throws, the fields after
    // it stay set.
    if (this.dos != null) {
      this.dos.close();
      this.dos = null;
    }
    if (this.is != null) {
      this.is.close();
      this.is = null;
    }
    if (this.outputStream != null) {
      this.outputStream.close();
      this.outputStream = null;
    }
    if (this.inputStream != null) {
      this.inputStream.close();
      this.inputStream = null;
    }
  }

  @Override
  public boolean canWrite()
  {
    return this.f.canWrite();
  }

  @Override
  public String getPath()
  {
    return this.path;
  }

  @Override
  public DataOutputStream openDataOutputStream()
    throws IOException
  {
    // Also sets outputStream, so both fields refer to streams over the same file and close handles
    // both.
    this.dos = new DataOutputStream(openOutputStream());
    return this.dos;
  }

  @Override
  public InputStream openInputStream() throws IOException
  {
    this.inputStream = new FileInputStream(this.f);
    return this.inputStream;
  }

  @Override
  public DataInputStream openDataInputStream() throws IOException
  {
    // Also sets inputStream through openInputStream, so both fields point at the same file.
    this.is = new DataInputStream(openInputStream());
    return this.is;
  }

  @Override
  public String getName()
  {
    String name = this.f.getName();
    // getName holds only the last path element, so this usually returns it unchanged.
    int slash = name.lastIndexOf('/');
    if (slash == -1)
    {
      return name;
    }

    return name.substring(slash);
  }

  @Override
  public boolean isHidden()
  {
    return this.f.isHidden();
  }

  @Override
  public OutputStream openRandomAccessOutput(long offset) throws IOException
  {
    // The file is opened read-write, so bytes before the offset are kept and writing starts at
    // offset.
    RandomAccessFile localRandomAccessFile = new RandomAccessFile(this.f, "rw");

    localRandomAccessFile.seek(offset);
    // Storing the wrapper in outputStream lets isOpen and close treat it like any other output
    // stream.
    this.outputStream = new RandomAccessOutputStream(localRandomAccessFile);
    return this.outputStream;
  }

  @Override
  public boolean canRead()
  {
    return this.f.canRead();
  }

  @Override
  public boolean exists()
  {
    return this.f.exists();
  }

  @Override
  public void setReadable(boolean readable)
    throws IOException
  {
  }

  @Override
  public Enumeration listNames()
    throws IOException
  {
    // f.list() returns null when f is not a readable directory.
    String[] names = this.f.list();
    if (names == null) {
      throw new IOException("not a readable directory: " + this.path);
    }
    // The entries are bare names in File.list order, which is unspecified; they are x.bin rather
    // than /dir/x.bin.
    Vector result = new Vector(names.length);

    for (int i = 0; i < names.length; i++) {
      result.addElement(names[i]);
    }

    return result.elements();
  }

  @Override
  public long getDirectorySize(boolean paramBoolean) throws IOException
  {
    // Returns 0 whatever the flag.
    return 0L;
  }
}
