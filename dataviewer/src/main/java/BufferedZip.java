/** this class will unzip data to memory ( no disk io) */
class BufferedZip{
  /**
   * Scratch buffer shared by every entry; once doubled it keeps the larger size for later entries.
   */
  byte[]buf;
  java.util.Hashtable table = new java.util.Hashtable();

  public BufferedZip(byte[]data) throws java.io.IOException {
    buf=new byte[100*1024];
    java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(data));
    
    java.util.zip.ZipEntry entry = in.getNextEntry();
    while (entry != null) {
      byte[]dt = getData(in);
      // A repeated entry name replaces the earlier data.
      table.put(entry.getName(), dt);
      entry = in.getNextEntry();
    }
    in.close();
  }
  private final byte[] getData(java.util.zip.ZipInputStream in)throws java.io.IOException{
    int readlength=0;
    int k=0;
    int totallen = buf.length;
    while ((k=in.read(buf, readlength, totallen-readlength)) > 0) {
      readlength = readlength + k;
      // For example, a 150 KiB entry fills the 100 KiB buffer, which then grows to 200 KiB before
      // reading continues.
      if (readlength == totallen) {
        // buffer full: grow it so larger entries are not cut off
        byte[]bigger=new byte[totallen*2];
        System.arraycopy(buf,0,bigger,0,readlength);
        buf=bigger;
        totallen=buf.length;
      }
    }
    // Copy out exactly the bytes read, since buf is reused for the next entry.
    byte[]rv=new byte[readlength];
    System.arraycopy(buf ,0 , rv ,0, readlength);
    in.closeEntry();
    return rv;
  }
public final byte[] getEntryData(String name) {
  // Returns null for names the archive did not contain.
  return (byte[])table.get(name);
}
}
