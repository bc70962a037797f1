/*
 * Wraps a native area lookup keyed by a number: the library is loaded once when the class
 * initializes, and lookup returns null whenever that load threw.
 */
package com.cylavo.dialer.plugin.geocoder.data;

public class ExtraGeo
{
    private static final boolean nativeLoaded = loadNativeLibrary();
    
    private static boolean loadNativeLibrary()
    {
        boolean loaded = true;
        try
        {
            System.loadLibrary("extra_geo");
        }
        catch (Throwable ex)
        {
            loaded = false;
        }
        return loaded;
    }
    
    private static native String get(long number);
    
    public static String lookup(long number)
    {
        return nativeLoaded?get(number):null;
    }
}
