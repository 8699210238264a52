package com.brivelor.sync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Class for getting custom implementation for {@link KiiFile.UniqueKeyGenerator}
 * or {@link KiiFile.KiiTypeGenerator} from Android Manifest.
 * 
 * <p>A custom implementation of {@link KiiFile.UniqueKeyGenerator} or {@link KiiFile.KiiTypeGenerator} can be created and provide customized meta data for
 * file resources. This codes shows how to configure the program manifest to use the
 * custom {@link KiiFile.UniqueKeyGenerator} or {@link KiiFile.KiiTypeGenerator} implementation<br/>
 * &lt;application&gt;<br/>
 * &nbsp;&nbsp;&lt;meta-data android:name="uniqukey_generator" android:value="com.brivelor.sync.document.CustomKeyGenerator" /&gt;<br/>
 * &nbsp;&nbsp;&lt;meta-data android:name="kiitype_generator" android:value="com.brivelor.sync.document.CustomKTypeGenerator" /&gt;<br/>
 * &lt;/application&gt;<br/>
 * Your implementation needs an accessible no-argument constructor. If the meta-data is absent, null is returned;
 * if the class can not be loaded or instantiated, a RuntimeException is thrown.</p> 
 */
public class KiiFileConfig {
    /**
     * Tag used for the warnings logged when a configured class cannot be loaded or created.
     */
    private static final String TAG = "KiiFileConfigParser";
    /**
     * These keys must match the manifest meta-data names exactly as written, including the
     * spelling "uniqukey".
     */
    private static final String UNIQUEKEY_GEN_ELEMENT = "uniqukey_generator";
    private static final String KIITYPE_GEN_ELEMENT = "kiitype_generator";

    /**
     * Returns null when no class is configured. Otherwise it loads the class and builds it with
     * its no-argument constructor. Any load or creation failure, or a class that is not a
     * UniqueKeyGenerator, ends in a RuntimeException.
     */
    public static KiiFile.UniqueKeyGenerator getUniqueKeyGenerator(Context context) {
        // Get a custom implementation of Class implement UniqueKeyGenerator interface.
        // The class should be configured in manifest file.

        KiiFile.UniqueKeyGenerator ukGen = null;
        // Lets the three checked reflection failures be logged one by one and then reported as a
        // single RuntimeException.
        boolean parseError = false;
        try {
            String className = getClassName(context, UNIQUEKEY_GEN_ELEMENT);

            // Nothing to parse.
            if (null == className) {
                return null;
            }

            // Create object of the class.
            Class<?> ukGenClass = Class.forName(className);
            if (ukGenClass == null) {
                return null;
            }
            if (KiiFile.UniqueKeyGenerator.class.isAssignableFrom(ukGenClass)) {
                ukGen = (KiiFile.UniqueKeyGenerator) ukGenClass.newInstance();
            } else {
                // This exception is not one of the caught types, so it propagates with its own
                // message.
                throw new RuntimeException("Class name assigned in manifest metadata is not implement UniqueKeyGenerator");
            }

        } catch (ClassNotFoundException cnfe) {
            parseError = true;
            Log.w(TAG, cnfe.getMessage());
        } catch (IllegalAccessException ile) {
            parseError = true;
            Log.w(TAG, ile.getMessage());
        } catch (InstantiationException ine) {
            parseError = true;
            Log.w(TAG, ine.getMessage());
        }

        if (parseError) {
            throw new RuntimeException("Uniquekey generator parse failed.");
        }

        return ukGen;
    }

    /**
     * Same contract as getUniqueKeyGenerator, for the kiitype_generator entry.
     */
    public static KiiFile.KiiTypeGenerator getKiiTypeGenerator(Context context) {
        // Get a custom implementation of KiiType meta data generator.
        KiiFile.KiiTypeGenerator gen = null;
        boolean parseError = false;
        try {
            String className = getClassName(context, KIITYPE_GEN_ELEMENT);

            // If element absent, do nothing
            if (null == className) {
                return null;
            }

            // Create object of the class.
            Class<?> genClass = Class.forName(className);
            if (genClass == null) {
                return null;
            }
            if (KiiFile.KiiTypeGenerator.class.isAssignableFrom(genClass)) {
                gen = (KiiFile.KiiTypeGenerator) genClass.newInstance();
            } else {
                throw new RuntimeException("Class name assigned in manifest metadata is not implement KiiTypeGenerator");

            }

        } catch (ClassNotFoundException cnfe) {
            parseError = true;
            Log.w(TAG, cnfe.getMessage());
        } catch (IllegalAccessException ile) {
            parseError = true;
            Log.w(TAG, ile.getMessage());
        } catch (InstantiationException ine) {
            parseError = true;
            Log.w(TAG, ine.getMessage());
        }

        if (parseError) {
            throw new RuntimeException("KiiTypeGenerator generator parse failed.");
        }

        return gen;
    }

    
    /**
     * Returns null when the application has no meta-data at all or the key is absent.
     * Bundle.getString also yields null for a non-string value, so such an entry counts as absent.
     */
    private static String getClassName(Context context, String key) {
        String className = null;
        try {
            // Without GET_META_DATA, metaData is never filled in and every lookup would return
            // null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle == null) {
                return null;
            }
            className = bundle.getString(key);

        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("Can not get package name using the context provided");
        }

        return className;
    }
}
