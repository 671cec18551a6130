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

  /**
   * getPath returns the string as given, prefix included. A string shorter than 7 characters
   * throws StringIndexOutOfBoundsException.
   */
  public FileAccessorImpl(String paramString, int paramInt)
  {
    this.path = paramString;
    // Strips the 7-character URL scheme prefix to get the file system path.
    String str = paramString.substring(7);
    this.f = new File(str);
  }

  @Override
  public long lastModified()
  {
    return this.f.lastModified();
  }

  @Override
  public boolean isOpen()
  {
    // The accessor counts as open while any stream field is set; close() clears all four.
    return (this.is != null) || (this.dos != null) || (this.inputStream != null) || (this.outputStream != null);
  }

  @Override
  public long getFreeSpace()
  {
    StatFs localStatFs = new StatFs(getParentPath());
    // The cast to long comes before the multiply so the product cannot overflow int. Space is
    // measured on the parent directory.
    return (long) localStatFs.getAvailableBlocks() * localStatFs.getBlockSize();
  }

  @Override
  public void setLength(long paramLong)
    throws IOException
  {
  }

  @Override
  public void makeDirectory()
    throws IOException
  {
    this.f.mkdir();
  }

  @Override
  public Enumeration list(String paramString, boolean paramBoolean)
    throws IOException
  {
    return new FileFinder(this.f, paramBoolean).find(paramString);
  }

  @Override
  public long getTotalSpace()
  {
    return 0L;
  }

  @Override
  public void setHidden(boolean paramBoolean)
    throws IOException
  {
  }

  @Override
  public void delete()
    throws IOException
  {
    if (!this.f.delete()) {
      throw new IOException("cannot delete " + this.path);
    }
  }

  @Override
  public void setDirectory(String paramString)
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
    return 0L;
  }

  @Override
  public boolean isDirectory()
  {
    return this.f.isDirectory();
  }

  @Override
  public void rename(String paramString)
    throws IOException
  {
    // The new name is resolved against the parent directory, so the file stays in the same
    // directory.
    File localFile = new File(getParentPath(), paramString);
    this.f.renameTo(localFile);
  }

  @Override
  public void setWritable(boolean paramBoolean)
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
    String str1 = this.f.getPath();
    // With no '/', the whole path is returned. For example, "/sdcard/a.txt" gives "/sdcard".
    int i = str1.lastIndexOf('/');
    if (i == -1)
    {
      return str1;
    }

    return str1.substring(0, i);
  }

  @Override
  public OutputStream openOutputStream() throws IOException
  {
    // Only the latest stream is kept, and that is the one close() will close.
    this.outputStream = new FileOutputStream(this.f);
    return this.outputStream;
  }

  @Override
  public void close() throws IOException
  {
    // Wrappers are closed before the streams they wrap. Each field is nulled, so a second close
    // does nothing.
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
    // The inner stream is also stored in outputStream, so close() handles both.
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
    // The inner stream is also stored in inputStream, so close() handles both.
    this.is = new DataInputStream(openInputStream());
    return this.is;
  }

  @Override
  public String getName()
  {
    String str1 = this.f.getName();
    int i = str1.lastIndexOf('/');
    if (i == -1)
    {
      return str1;
    }

    return str1.substring(i);
  }

  @Override
  public boolean isHidden()
  {
    return this.f.isHidden();
  }

  @Override
  public OutputStream openRandomAccessOutput(long paramLong) throws IOException
  {
    // The file is opened read-write, so bytes before the offset are kept and writing starts at
    // paramLong.
    RandomAccessFile localRandomAccessFile = new RandomAccessFile(this.f, "rw");

    localRandomAccessFile.seek(paramLong);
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
  public void setReadable(boolean paramBoolean)
    throws IOException
  {
  }

  @Override
  public Enumeration listNames()
    throws IOException
  {
    // f.list() returns null when f is not a readable directory.
    String[] arrayOfString = this.f.list();
    if (arrayOfString == null) {
      throw new IOException("not a readable directory: " + this.path);
    }
    Vector localVector = new Vector(arrayOfString.length);

    for (int i = 0; i < arrayOfString.length; i++) {
      localVector.addElement(arrayOfString[i]);
    }

    return localVector.elements();
  }

  @Override
  public long getDirectorySize(boolean paramBoolean) throws IOException
  {
    return 0L;
  }
}
