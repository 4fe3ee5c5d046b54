package com.zaldevel.ndkplayer;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageHelper {

    private static final String TAG = "PackageHelper";
    
    /**
     * Octal 0700: owner read, write and execute.
     */
    private static final int S_IRWXU = 00700;


     public static void unpackNativeLibs(Context context, String destDir) throws IOException {
        String apkPath = context.getPackageResourcePath();
         String      cpuAbi = Build.CPU_ABI;
         // Null when the property cannot be read, since the default passed is null.
         String cpuAbi2 = getSystemProperty(context, "ro.product.cpu.abi2", null);
        boolean     foundCpu = false;
         boolean     foundCpu2 = false;
         ZipFile   zip = null;
         Enumeration< ? extends ZipEntry> entries;

         try {
             zip = new ZipFile(apkPath);
             for (entries = zip.entries(); entries.hasMoreElements(); ) {
                 ZipEntry entry = entries.nextElement();
                 String entryName = entry.getName();
                 String[] parts = entryName.split("/");
                 // Only entries exactly three segments deep under lib count, e.g.
                 // "lib/armeabi/libx.so" splits to {lib, armeabi, libx.so}; deeper or shallower
                 // paths are skipped.
                 if (parts.length != 3 || !parts[0].equals("lib")) {
                     continue;
                 }
                 if (!parts[2].endsWith(".so")) {
                     continue;
                 }
                 // A primary ABI match wins outright and ends the scan; a secondary match keeps
                 // scanning in case a primary one appears later.
                 if (parts[1].equals(cpuAbi)) {
                     foundCpu = true;
                     break;
                 } else if (cpuAbi2 != null && parts[1].equals(cpuAbi2)) {
                     foundCpu2 = true;
                 }
             } // enumerating entries

             if (foundCpu) {
                 // best match!
             } else if (!foundCpu && foundCpu2) {
                 // Switch to the secondary ABI so the second pass copies its libraries instead.
                 cpuAbi = cpuAbi2;
             } else if (!foundCpu && !foundCpu2) {
                 throw new IOException("APK contains no native libs for " + Build.CPU_ABI
                                  + " or " + cpuAbi2);
             }

             // create destination directory.
             (new File(destDir)).mkdir();

             // process entries from the native lib directory
             for (entries = zip.entries(); entries.hasMoreElements(); ) {
                 ZipEntry entry = entries.nextElement();
                 String entryName = entry.getName();
                 String[] parts = entryName.split("/");
                 if (parts.length != 3 || !parts[0].equals("lib")) {
                     continue;
                 }
                 // Only the chosen ABI's folder is copied, so libraries of two ABIs are never
                 // mixed in destDir.
                 if (!parts[1].equals(cpuAbi)) {
                     continue;
                 }
                 if (!parts[2].endsWith(".so")) {
                     continue;
                 }
                 InputStream is = zip.getInputStream(entry);
                 File outputFile = new File(destDir, parts[2]);
                 try {
                     // Short-circuits on the first failing step: the partial file is deleted and
                     // the whole unpack aborts, while libraries copied earlier stay in place.
                     if (!copyToFile(is, outputFile) || !outputFile.setLastModified(entry.getTime())
                                     || !setExecutable(context, outputFile)) {
                         outputFile.delete();
                         throw new IOException("Cannot extract from " + entryName
                                               + " to " + outputFile.getAbsolutePath());
                     }
                 } finally {
                     // The entry stream is closed whether the copy succeeded or threw.
                     is.close();
                 }
             }
         } finally {
            // Closes the zip on every exit, including the no-libraries IOException.
            if (zip != null) {
                zip.close();
            }
         }
     }
     
    /**
     * Deletes any existing target, then copies in 4096-byte chunks until read returns -1. Any
     * IOException yields false rather than propagating. The input stream is left open for the
     * caller to close.
     */
    public static boolean copyToFile (InputStream inputStream, File destFile) {
        try {
        if (destFile.exists()) {
            destFile.delete();
        }
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }    
    
    /**
     * Calls android.os.SystemProperties.get(String, String) by reflection. Any failure, such as a
     * missing class or method or an invocation error, returns defaultValue instead.
     */
    public static String getSystemProperty (Context context, String property, String defaultValue) {
        String ret = null;
        
        try {
            Class SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            //Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[2];
                paramTypes[0]= String.class;
                paramTypes[1]= String.class;
            Method get = SystemProperties.getMethod("get", paramTypes);
            //Parameters
            Object[] params = new Object[2];
                params[0] = new String(property);
                params[1] = defaultValue == null ? null : new String(defaultValue);
            // The method is static, so the receiver argument is ignored by invoke.
            ret = (String) get.invoke(SystemProperties, params);
        } catch (Exception e) {
            ret = defaultValue;
        }
       return ret;
    }
      
    /**
     * Tries File.setExecutable(true) by reflection. Only when that method does not exist does it
     * fall back to FileUtils.setPermissions with mode 0700, treating a return value of 0 as
     * success. Returns false on any other failure.
     */
    public static boolean setExecutable(Context context, File f) {
        boolean ret = false;
        try {
            // try File.setExecutable first
            Method setExecutable_m = File.class.getMethod("setExecutable", new Class[] { boolean.class });
            ret = ((Boolean) setExecutable_m.invoke(f, new Boolean(true)));
        } catch (NoSuchMethodException e) { 
            try {
                //try FileUtils.setPermissions
                Class FileUtils = context.getClassLoader().loadClass("android.os.FileUtils");
                Method setPermissions_m = FileUtils.getMethod("setPermissions", new Class[] {String.class, int.class, int.class, int.class});
                int err = ((Integer)setPermissions_m.invoke(FileUtils, new Object[] {new String(f.getAbsolutePath()), new Integer(S_IRWXU), new Integer(-1), new Integer(-1)})).intValue();
                ret = (err == 0);
            } catch (Exception e1) {
            }        
        } catch (Exception e) {
        }

        // An exception from the first invoke other than NoSuchMethodException returns false
        // without trying the fallback.
        return ret;
    }
}
