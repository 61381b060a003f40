/*
 * Resolves file paths relative to the directory that holds this class's code source, and picks
 * native library and ini file names by operating system. getLibraryNamePath and getIniName build
 * on getJarDir, while getJarPath and getJarName share getFile. Both location lookups decode the
 * code source URL in the same way. The OS test upper-cases os.name, so any name containing LINUX
 * or WINDOWS matches, and other systems get the bare name back.
 */
package com.ralvedex.sdk;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JarTool {

    public String getLibraryNamePath(String libName){
        if (System.getProperty("os.name").toUpperCase().contains("LINUX")){
            // For libName "foo" on Linux this yields <dir>/libfoo.so, adding the lib prefix and
            // .so suffix of shared objects.
            return getJarDir()+ File.separator+"lib"+libName+".so";
        }else if(System.getProperty("os.name").toUpperCase().contains("WINDOWS")){
            // On Windows "foo" becomes <dir>\foo.dll, with no prefix.
            return getJarDir()+File.separator+libName+".dll";
        }
        return libName;
    }
    public String getIniName(String iniName){
        if (System.getProperty("os.name").toUpperCase().contains("LINUX")){
            // On Linux the name comes back unchanged and is not placed beside the jar.
            return iniName;
        }else if(System.getProperty("os.name").toUpperCase().contains("WINDOWS")){
            return getJarDir()+File.separator+iniName;
        }
        return iniName;
    }

    /**
     * 获取当前类所在位置的绝对路径
     */
    public String getJarPath() {
        File file = getFile();
        if (null == file) {
            return null;
        }
        return file.getAbsolutePath();

    }

    public String getJarDir() {
        String filePath;
        try {
            // The code source location is a URL path, so characters such as spaces come back
            // percent-encoded and are decoded before being used as a file path; a plus sign stays
            // a plus sign.
            filePath = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getFile().replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }catch (NullPointerException e){
            System.out.println("System.getProperty  "+System.getProperty("java.class.path"));
            // When the code source lookup throws a NullPointerException, the first classpath entry
            // is used as the code location instead.
            filePath=System.getProperty("java.class.path").split(File.pathSeparator)[0];
        }
        File file = new File(filePath).getAbsoluteFile();
        // For a jar file the parent is its folder, and for a classes directory it is the directory
        // above it.
        return file.getParent();

    }

    /**
     * jar包名称获取
     */
    public String getJarName() {
        if (null == getFile()) {
            return null;
        }
        return getFile().getName();
    }


    /**
     * A class without a code source has no file, and null is returned.
     */
    private File getFile() {
        String filePath;
        System.out.println("getFile  start");
        System.out.println("getFile  class "+getClass());
        System.out.println("getFile  class "+getClass().getProtectionDomain());
        System.out.println("getFile  class "+getClass().getProtectionDomain().getCodeSource());
        if (null == getClass().getProtectionDomain().getCodeSource()) {
            return null;
        }
        System.out.println("getFile  class "+getClass().getProtectionDomain().getCodeSource().getLocation());
        try {
            filePath = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getFile().replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return new File(filePath);
    }


}
