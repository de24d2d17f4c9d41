import java.io.File;

/** a class loader that loads classes and resources from bundled jar files */
public final class DataViewer extends java.lang.ClassLoader {
	static {
		try {
			// The native methods below, including runDV, all need this library loaded first.
			System.loadLibrary("dvstarter");
		} catch (Exception e) {
			System.exit(0);
		}
	}
  private BufferedZip zipfile = null;

  /** class loader that loads classes and resources from an in-memory jar.
  Classes whose names start with eyelink are loaded from that jar;
  any other class is loaded over the regular findSystemClass channel.
  */

  public DataViewer()throws Exception {
  // the jar contents are supplied by native code
  byte[] data=getJarFileName();
  zipfile = new BufferedZip(data);
  }
	private native Class byteToClass(byte[] classData, String className);
  
   private Class findLocalClass(final String name) {
    Class clasz=null;
    // Maps eyelink.a.B to the jar entry eyelink/a/B.class. An absent entry gives null.
    String cName = name.replace('.', '/') + ".class";
    byte[] classData = getClassFromJar(cName);
    if (classData != null)
      clasz = byteToClass(classData, name);
    return clasz;
  }
  protected java.net.URL findResource(String name){
  	return null;
  }
  /** reads class bytes from the in-memory jar */
  private byte[] getClassFromJar(String className) {
    return zipfile.getEntryData(className);
  }
	private native byte[] getJarFileName();
  public java.io.InputStream getResourceAsStream(String name) {
    // Names must match jar entry names exactly. Anything not in the jar falls back to the standard
    // lookup.
    byte[]dt=zipfile.getEntryData(name);
    if (dt == null)
      return super.getResourceAsStream(name); 
    else {
      return new java.io.ByteArrayInputStream(dt);
    }
  }
  public static boolean isWindows() {
    String OS=System.getProperty("os.name").toLowerCase();
    if ((OS.indexOf("nt") > -1) || (OS.indexOf("windows") > -1)) { 
      return true;
    }
    return false;
  }
  public Class loadClass(String name, boolean resolve)throws 
                                                          ClassNotFoundException{
    try {
      // Checking for an already loaded class first keeps this loader from defining the same name
      // twice.
      Class clasz= findLoadedClass(name);
      if (clasz != null)
        return clasz;
      // if the class starts with eyelink then the class is in the jar 
      // so load that class
      if (name.startsWith("eyelink")) {
        clasz=findLocalClass(name);
        if (clasz == null)
          throw new ClassNotFoundException(name);
      }
      else {// otherwise load that class through the normal findSystemClass method
        clasz= findSystemClass(name);
      }
      if (resolve && clasz!= null)
        resolveClass(clasz);
      return clasz;
    }
    catch(Exception e) {
      // Callers see any failure only as a ClassNotFoundException carrying its text.
      throw new ClassNotFoundException(e.toString());
    }
  }
  
  private static File logRotate(boolean accessDenied){
  	String fn="DataViewerErr";
    String ext=".log";
    File parent=null;
    File lastfile=new File(fn+"10"+ext);
    if (accessDenied) {
      String homepath=System.getProperty("user.home");
      if (homepath == null) 
        return null;// can not log
      parent=new File(homepath+File.separator+
                        (isWindows() ?
                            "DataViewer" : ".DataViewer"));
      if (!parent.exists()) 
        parent.mkdirs();
      fn=parent.getAbsolutePath()+File.separator+"DataViewerErr";
      lastfile=new File(fn+"10"+ext);
    }
    lastfile.delete();
    // Descending order frees each target name before the next rename. With .log, 1 and 2 present,
    // 2 becomes 3, 1 becomes 2, then .log becomes 1. A file whose lower-numbered neighbour is
    // missing stays in place.
    for (int i=9;i>=1;i--) {
      File log=new File(fn+i+ext);
      File log1=new File(fn+(i-1)+ext);

      if (log.exists() && (log1.exists() || i ==1)) {
        File newname=new File(fn+(i+1)+ext);
				if (log.renameTo(newname) == false) {
					System.out.println("renaming failed from "+log.getName()+" to "+newname.getName());
					System.out.println("deleting "+log.getName());
					log.delete();
				}
      }
    }
    File log= new File(fn+ext);
    if (log.exists())
      log.renameTo(new File(fn+"1"+ext));
    return new File(fn+ext);
  }
  public static void main(String[]args) throws Exception {
    redirectSTDErrAndSTDOut();
    runDV(args);
  }
  private static void redirectSTDErrAndSTDOut() {
    try {
    java.io.PrintStream out=null;

		 try {
        // A null from logRotate makes this constructor throw, and the outer catch reports that
        // with a dialog.
        out=new java.io.PrintStream(new java.io.FileOutputStream(logRotate(true),
                                                        true));
        System.setErr(out);
        System.setOut(out);
       } catch (java.io.FileNotFoundException ex) {
         System.err.println("Failed to redirect stdout and stderr. logging is not enabled \n");
       }
    }catch (Exception  e) {
      e.printStackTrace();
      javax.swing.JOptionPane.showMessageDialog(null, "Could not create logfile. You may not be able to report crash bugs ","Warning",javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }
  private static native void runDV(String[] args);
}
