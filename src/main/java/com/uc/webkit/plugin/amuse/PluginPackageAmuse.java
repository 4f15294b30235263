/*
 * Finds, unpacks and loads a plugin APK kept at UCMobile/plugins/flash/flash.apk under the app's
 * data directory. unpackPlugin accepts a package file only when its first byte is 1, then hands
 * the rest of the stream to PluginFileUnpacker. load builds a DexClassLoader over the APK and
 * resolves four reflective bridges in dependency order: renderer, then core using the renderer's
 * target class, then proxy using the core class, then version. After a successful load it
 * registers a "com.amuse" PluginInfo carrying the version with PluginManager and refreshes it; any
 * Throwable clears all four bridges.
 */
package com.uc.webkit.plugin.amuse;

import android.content.Context;

import com.uc.webkit.plugin.PluginManager;
import com.uc.webview.export.annotations.Jni;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PluginPackageAmuse {

    private static boolean initialized = false;

    private Context context = null;
    private String pluginPath = null;
    /**
     * Set only at the end of a complete load; later load calls return true at once, so the
     * PluginInfo is added once per instance.
     */
    boolean loaded = false;
    
    public AmuseCoreBridge coreBridge = null;
    public AmuseRendererBridge rendererBridge = null;
    public AmuseProxyBridge proxyBridge = null;
    public AmuseVersionBridge versionBridge = null;
    
    public PluginPackageAmuse(Context ctx) {
        context = ctx;
        pluginPath = context.getApplicationInfo().dataDir + "/UCMobile/plugins/flash/";
        pluginPath += "flash.apk";
    }

    public static String getTempPackagePath(Context context)
    {
        return context.getApplicationInfo().dataDir
                + "/UCMobile/plugins/tmp.upp";
    }

    public static String getPluginDirectory(Context context)
    {
        return  context.getApplicationInfo().dataDir
                + "/UCMobile/plugins/flash/";
    }

    public static boolean isPluginInstalled(Context context) {
        String checkPath = getPluginDirectory(context) + "flash.apk";
        return new File(checkPath).exists();
    }

    public static boolean unpackPlugin(Context context, String pluginPackage, String pluginFolder) {
        boolean result = false;
        FileInputStream input = null;
        try
        {
            input = new FileInputStream(pluginPackage);
            // The first byte is a format version; an empty file reads -1 and fails the check, and
            // on success the stream is left just past that byte.
            int newVersion = 1, currentVersion = input.read();
            if(currentVersion == newVersion)
            {
                PluginFileUnpacker fileUnpacker =
                    new PluginFileUnpacker(input, context);
                // result stays false when the version differs or any exception occurs; the
                // exception is only printed.
                result = fileUnpacker.unpack(pluginFolder);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    //discard this exception, there is not so much we can do
                }
            }
        }

        return result;
    }

    @Jni
    public boolean load() {

        if (loaded) {
            return true;
        }
        
        try {

            // With the system class loader as parent, plugin classes resolve against framework
            // classes rather than the app's own classes.
            ClassLoader bootClassLoader = ClassLoader.getSystemClassLoader();
            
            DexClassLoader classLoader = new DexClassLoader(pluginPath,
                    context.getApplicationInfo().dataDir
                            + "/UCMobile/plugins/flash/", // where to save the dex files
                    context.getApplicationInfo().dataDir
                            + "/UCMobile/plugins/flash/", bootClassLoader);
            
            
            DexClassLoader classLoader1 = new DexClassLoader(pluginPath,
                    context.getApplicationInfo().dataDir
                            + "/UCMobile/plugins/flash/", // where to save the dex files
                    context.getApplicationInfo().dataDir
                            + "/UCMobile/plugins/flash/", bootClassLoader);
            
            
            rendererBridge = new AmuseRendererBridge();
            if (rendererBridge == null) {
                return false;
            }
            
            // Each step runs only if the one before it succeeded; any false makes load return
            // false with the bridges left as they are.
            if ( !(rendererBridge.loadTargetClass(classLoader1)
                    && rendererBridge.resolveConstructors(classLoader1)
                    && rendererBridge.resolveMethods(classLoader1)) ) {
                return false;
            }
            
            // Calling the "cons" constructor must yield an object; null counts as failure.
            if (rendererBridge.callMethod("cons", (Object[]) null) == null) {
                return false;
            }
            
            coreBridge = new AmuseCoreBridge();
            if (coreBridge == null) {
                return false;
            }
            
            // The core bridge reuses the renderer's target class and registers a constructor
            // taking that class, an Object and a Method[] before resolving.
            coreBridge.targetClass = rendererBridge.targetClass;
            coreBridge.registerConstructor("cons", new Class[] {coreBridge.targetClass, Object.class, Method[].class});
            
            if ( !(coreBridge.loadTargetClass(classLoader1)
                    && coreBridge.resolveConstructors(classLoader1)
                    && coreBridge.resolveMethods(classLoader1)) ) {
                return false;
            }
            
            proxyBridge = new AmuseProxyBridge();
            if (proxyBridge == null) {
                return false;
            }
            
            // setBrowserProxy is registered with the core class as its parameter type, so the core
            // bridge must be resolved first.
            proxyBridge.coreClass = coreBridge.coreClass;
            proxyBridge.registerMethod("setBrowserProxy", "setBrowserProxy", new Class[] {proxyBridge.coreClass});
            
            if ( !(proxyBridge.loadTargetClass(classLoader1)
                    && proxyBridge.resolveConstructors(classLoader1)
                    && proxyBridge.resolveMethods(classLoader1)) ) {
                return false;
            }
            
            versionBridge = new AmuseVersionBridge();
            if (versionBridge == null) {
                return false;
            }
            
            if ( !(versionBridge.loadTargetClass(classLoader1)
                    && versionBridge.resolveConstructors(classLoader1)
                    && versionBridge.resolveMethods(classLoader1)) ) {
                return false;
            }
            
            
            loaded = true;
            
        } catch (Throwable e) {
            rendererBridge = null;
            coreBridge = null;
            proxyBridge = null;
            versionBridge = null;
            loaded = false;
            return false;
        }
        
        PluginManager.PluginInfo info = new PluginManager.PluginInfo("com.amuse");
        String version = getVersion();
        info.attributes.put("version", version);
        PluginManager manager = PluginManager.getInstance();
        // The manager's list is created on first use.
        if (manager.pluginInfos == null) {
            manager.pluginInfos = new ArrayList<>();
        }
        manager.pluginInfos.add(info);
        
        // amuse loader is ready, we can refresh the plugin info list
        PluginManager.getInstance().refresh();

        return true;
    }

    @Jni
    public void unload() {
    }

    @Jni
    public String getPath() {
        return pluginPath;
    }

    @Jni
    public String getVersion() {
        
        // Reported when versionBridge is null, that is before load succeeds or after it fails.
        String version = new String("1.0.0.0");
        
        if ( versionBridge != null ) {
            // Calls getVersion on the plugin with no arguments and casts the result to String.
            version = (String) versionBridge.invoke(versionBridge, "getVersion", null);
        }
        
        return version;
    }

}
