/*
 * Describes a handle on a file or directory. It covers metadata and space queries, creating,
 * renaming and deleting entries, and listing a directory's contents. It also opens plain, data and
 * positioned streams on the file. Because it extends ClosableResource, the streams it hands out
 * belong to a resource that has a close operation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface FileAccessor extends ClosableResource
{
  long lastModified();
  boolean isOpen();
  long getFreeSpace();
  void setLength(long length)  throws IOException;
  void makeDirectory()  throws IOException;
  /**
   * The filter and includeHidden flag narrow the entries returned, unlike listNames, which takes
   * no arguments.
   */
  Enumeration list(String filter, boolean includeHidden)  throws IOException;
  long getTotalSpace();
  void setHidden(boolean hidden) throws IOException;
  void delete() throws IOException;
  void setDirectory(String path) throws IOException;
  long getLength() throws IOException;
  long getUsedSpace();
  boolean isDirectory();
  void rename(String newName) throws IOException;
  void setWritable(boolean writable) throws IOException;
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
   * Returns a stream whose writes begin at the given byte offset in the file.
   */
  OutputStream openRandomAccessOutput(long offset) throws IOException;
  boolean canRead();
  boolean exists();
  void setReadable(boolean readable) throws IOException;
  Enumeration listNames() throws IOException;
  long getDirectorySize(boolean paramBoolean) throws IOException;
}
