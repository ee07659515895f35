// Stand-in for the host's file access interface.
package netmedical.shared;

public interface FileAccessI {
  // Every record number of the file.
  int[] RmiGetAllIds();
}
