package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A file or directory addressed by one path, with streams opened on it that close() releases.
 */
public interface FileAccessor extends ClosableResource
{
  long lastModified();
  boolean isOpen();
  long getFreeSpace();
  void setLength(long paramLong)  throws IOException;
  void makeDirectory()  throws IOException;
  Enumeration list(String paramString, boolean paramBoolean)  throws IOException;
  long getTotalSpace();
  void setHidden(boolean paramBoolean) throws IOException;
  void delete() throws IOException;
  void setDirectory(String paramString) throws IOException;
  long getLength() throws IOException;
  long getUsedSpace();
  boolean isDirectory();
  void rename(String paramString) throws IOException;
  void setWritable(boolean paramBoolean) throws IOException;
  void createNewFile() throws IOException;
  String getParentPath();
  OutputStream openOutputStream() throws IOException;
  boolean canWrite();
  String getPath();
  DataOutputStream openDataOutputStream() throws IOException;
  InputStream openInputStream()  throws IOException;
  DataInputStream openDataInputStream() throws IOException;
  String getName();
  boolean isHidden();
  /**
   * Writes on the returned stream start at the given byte offset.
   */
  OutputStream openRandomAccessOutput(long paramLong) throws IOException;
  boolean canRead();
  boolean exists();
  void setReadable(boolean paramBoolean) throws IOException;
  Enumeration listNames() throws IOException;
  /**
   * The flag's meaning is left to each implementation.
   */
  long getDirectorySize(boolean paramBoolean) throws IOException;
}
