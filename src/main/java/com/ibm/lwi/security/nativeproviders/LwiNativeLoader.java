package com.ibm.lwi.security.nativeproviders;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used for determining the platform's OS and processor and
 * then loading the appropriate native library.
 *
 */
public class LwiNativeLoader {
    /**
     * Prefixes of the system property names read by checkConfigProps. The text after the first dot
     * is the normalized name, so "lwiarch.x86" yields "x86".
     */
    private final static String ARCH        = "lwiarch."; //$NON-NLS-1$
    private final static String OS_TYPE    = "lwiostype."; //$NON-NLS-1$
    private final static String WIN         = "Win"; //$NON-NLS-1$
    private final static String HP_UX       = "HP-UX"; //$NON-NLS-1$
    private final static String DOT         = "."; //$NON-NLS-1$
    private final static String COMMA       = ",";
    private final static String COMMA_SPACE = ", ";
    private final static String DLL         = "dll"; //$NON-NLS-1$
    private final static String SO          = "so"; //$NON-NLS-1$
    private final static String SL          = "sl"; //$NON-NLS-1$
    private final static String OSARCH      = "os.arch"; //$NON-NLS-1$
    private final static String OSNAME      = "os.name"; //$NON-NLS-1$
    private final static String NATIVE_PREFIX = "liblwisecurity."; //$NON-NLS-1$
    private final static String DEFAULT_NATIVE_PATH = "../../native";
    private final static String NATIVE_PATH_KEY = "com.ibm.lwi.native.path";
	private final static String LOAD_NATIVE_LIB = "ALR1200I_LwiNativeLoader_LOAD_NATIVE_LIB"; //$NON-NLS-1$
	private final static String LOAD_SUCCESS_NATIVE_LIB = "ALR1201I_LwiNativeLoader_LOAD_SUCCESS_NATIVE_LIB"; //$NON-NLS-1$
	private final static String LOAD_FAIL_NATIVE_LIB = "ALR1202I_LwiNativeLoader_LOAD_FAIL_NATIVE_LIB"; //$NON-NLS-1$
    private final static String NO_LIBS_FOUND = "ALR1204E_LwiNativeLoader_NO_LIBS_FOUND"; //$NON-NLS-1$

    private static final String CLASS_NAME      = LwiNativeLoader.class.getName();
    /**
     * OS names that count as Unix. Raw or normalized names are matched exactly against these, so
     * "Linux" matches but "Linux 2" does not.
     */
    private static Vector _unixPlatforms = new Vector();
    /**
     * Set only by loadNativeLibrary and never reset, so it reads false until a load has run.
     */
    private static boolean _isUnix = false;
    
    static {
        // Note that Windows is identified by "Win".
        _unixPlatforms.addElement("AIX"); //$NON-NLS-1$
        _unixPlatforms.addElement("HP-UX"); //$NON-NLS-1$
        _unixPlatforms.addElement("Linux"); //$NON-NLS-1$
        _unixPlatforms.addElement("SunOS"); //$NON-NLS-1$
    }

    /**
     * Check config properties that map between platform identifyers from system
     * properties and those used in names of native modules that carry 
     * functionality for those platforms/OS architectures.
     * The format of those properties is:<br>
     * <i>&lt;tag&gt;.&lt;value_name&gt;=&lt;platformIdentifyer&gt;</i><br>
     * where <br><i>&lt;tag&gt;</i> is one of
     * <ol>
     * <li>lwiarch - for OS architectures (taken by JVM from system properties)</li>
     * <li>lwiostype - for OS types/names (taken by JVM from system properties)</li>
     * </ol>
     * <i>&lt;value_name&gt;</i> is normalized platform name to be used in module name
     * <br><i>platformIdentifyer</i> is list of comma delimited strings (reqular expressions)
     * identifying platform as value of system property
     * <br>Example set of config properties:<br>
     * lwiarch.i386=x86<br>
     * lwiarch.x86=i86,i[3-6]86<br>
     * lwiostype.Linux=Linux.*<br>
     * lwiostype.Windows=Win.*<br>
     * <br>
     */
    private static void checkConfigProps(Map archMap, Map osMap) {
       // Logging failures are swallowed here and below so that logging can never stop the library
       // from loading.
       try {
           Log.logger.entering(CLASS_NAME, "checkConfigPropes");
       }
       catch (Throwable t) {
           // ignore error
       }

       // Every system property is scanned, so mappings can be supplied as -D options at JVM start.
       Properties configProps = System.getProperties();
       Set keySet = configProps.keySet();
       Iterator keyIterator = keySet.iterator();
       
       while(keyIterator.hasNext()) {
           String key = (String)keyIterator.next();
           if(key.startsWith(ARCH) || key.startsWith(OS_TYPE)) {
               // Keys are known to start with one of the two tags here, so the tag alone picks the
               // target map.
               Map map = key.startsWith(ARCH) ? archMap : osMap;
               String value = configProps.getProperty(key);
               if(value != null && value.length() > 0) {
                   // this is a property of interest; process values
                   String cleanKey = key.substring(key.indexOf(DOT)+1);
                   String[] values = value.split(COMMA);
                   int nLim = values != null ? values.length : 0;
                   for(int nInd = 0; nInd < nLim; nInd++) {
                       String val = values[nInd];
                       // Interior empty pieces, as in "a,,b", are skipped. Trailing ones are
                       // already dropped by split.
                       if(val.length() > 0) {
                           // A pattern maps to one name only. If two properties list the same
                           // pattern, the one iterated last wins, and property order is
                           // unspecified.
                           map.put(val, cleanKey);
                       }
                   }
               }
           }
       }
       
       try {
           Log.logger.exiting(CLASS_NAME, "checkConfigPropes");
       }
       catch (Throwable t) {
           // ignore error
       }       
    }
    
    /**
     * This method loads the appropriate native library based on the operating
     * system architecture and operating system type. The method constructs the
     * library name as follows.
     * <p>
     * liblwisecurity.<os_type>.<architecture>.<extension>
     * <p>
     * <os_type> comes from system.getProperty("os.name")<br>
     * <architecture> comes from system.getProperty("os.arch")<br>
     * <extension> varies with <os_type>:<br>
     * dll for Windows<br>
     * sl for HP-UX<br>
     * so for all others<br>
     * <p>
     * The first existing file is then loaded with System.load.
     * <p>
     * @exception  java.lang.RuntimeException
     */
    public static void loadNativeLibrary() {
    	String sourceMethod = "loadNativeLibrary"; //$NON-NLS-1$
        
        try {
            Log.logger.entering(CLASS_NAME, sourceMethod);
        } 
        catch (Throwable t) {
            // ignore error
        }
        
        // check config properties for translation maps of OS architecture
        // and OS types
        Map archMap = new Hashtable();
        Map osMap = new Hashtable();
        checkConfigProps(archMap, osMap);
        
        String osArch = System.getProperty(OSARCH);
        String osName = System.getProperty(OSNAME);
        // The default is relative, so it is resolved against the process working directory when
        // the file path is made absolute.
        String nativePath = System.getProperty(NATIVE_PATH_KEY,
        		                            DEFAULT_NATIVE_PATH);

        // normmalize platform values according to config properties
        String configOsArch = normalizePlatformValue(osArch, archMap);
        String configOsName = normalizePlatformValue(osName, osMap);
        
        // check if platform is *nix type
        if(configOsName != null &&
           _unixPlatforms.contains(configOsName)) {
            _isUnix = true;
        }
        else if(osName != null &&
           _unixPlatforms.contains(osName)) {
            _isUnix = true;
        }
        
        // build all possible library names in order of priority
        String extension = null;
        // The extension is chosen from the raw os.name, never the normalized one. For example,
        // "Windows 10" gives ".dll" and "HP-UX" gives ".sl".
        if (osName.startsWith(WIN)){
            extension = DOT + DLL;
        }
        else if (osName.startsWith(HP_UX)){
            extension = DOT + SL;
        }
        else{
            extension = DOT + SO;
        }

        // Raw values are tried before normalized ones. For example, os.name "Linux" with os.arch
        // "i386" and lwiarch.x86=i[3-6]86 tries liblwisecurity.Linux.i386.so and then
        // liblwisecurity.Linux.x86.so. When no mapping applies, entries repeat, and a repeated
        // name is simply checked again.
        String[] nativeModuleNames = { 
        		NATIVE_PREFIX + osName + DOT + osArch + extension,
        		NATIVE_PREFIX + osName + DOT + configOsArch + extension,
        		NATIVE_PREFIX + configOsName + DOT + osArch + extension,
        		NATIVE_PREFIX + configOsName + DOT + configOsArch + extension
        };
        // find appropriate native module to load
        StringBuffer allModuleNames = new StringBuffer();
        File nativeModuleFile = null;
        for(int index = 0; index < nativeModuleNames.length; index++) {
            if(index > 0) {
                allModuleNames.append(COMMA_SPACE);
            }
        	nativeModuleFile = new File(nativePath, nativeModuleNames[index]);
            allModuleNames.append(nativeModuleFile.getAbsolutePath());
            // Only existence is checked. The first file that exists is the one loaded, even if it
            // later fails to load.
            if(nativeModuleFile.exists()) {
                break;
            }
            // Cleared on each miss so that null after the loop means no candidate exists.
            nativeModuleFile = null;
        }
        // Thrown from LwiNativeProvider's static initializer, this makes that class fail to
        // initialize.
        if(nativeModuleFile == null) {
        	String msg = Msg.formatter.getString(NO_LIBS_FOUND, allModuleNames.toString());
        	RuntimeException exception = new RuntimeException(msg);
        	try {
                Log.logger.logp(Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            }
        	catch (Throwable t) {
                // ignore error
            }
            throw exception;        	
        }
        
        String msg = Msg.formatter.getString(LOAD_NATIVE_LIB, nativeModuleFile.getAbsolutePath());
        try {
            try {
                Log.logger.logp(Level.INFO, CLASS_NAME, sourceMethod, msg);
            } 
            catch (Throwable t) {
                // ignore error
            }

            // System.load needs an absolute path, not a library name.
            System.load(nativeModuleFile.getAbsolutePath());
            msg = Msg.formatter.getString(LOAD_SUCCESS_NATIVE_LIB, nativeModuleFile.getAbsolutePath());
        }
        catch(Throwable e) {
            msg = Msg.formatter.getString(LOAD_FAIL_NATIVE_LIB, nativeModuleFile.getAbsolutePath());
        	try {
                Log.logger.logp(Level.SEVERE, CLASS_NAME, sourceMethod, msg, e);
            }
        	catch (Throwable t) {
                // ignore error
            }
            // only RuntimeException is propagated to callers
            if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            // Checked exceptions and Errors are wrapped, keeping the original as the cause.
            throw new RuntimeException(e.getMessage(), e);
        }
        // The success message is logged only after System.load has returned.
        try {
            Log.logger.logp(Level.INFO, CLASS_NAME, sourceMethod, msg);
            Log.logger.exiting(CLASS_NAME, sourceMethod);
        }
        catch (Throwable t) {
            // ignore error
        }
    }

    /**
     * Returns the normalized name for currentValue. An exact key match is tried first, then each
     * key as an anchored regex, and the first regex match in Hashtable order wins. That order is
     * unspecified, so overlapping patterns have no fixed winner. A key that is not a valid regex
     * throws PatternSyntaxException. With no match, currentValue is returned unchanged.
     */
    private static String normalizePlatformValue(String currentValue,
            Map equivilantValues) {

        String normalizedValue = (String)equivilantValues.get(currentValue);
        if(normalizedValue != null) {
            return normalizedValue;
        }

        Iterator keys = equivilantValues.keySet().iterator();
        String key = null;
        while(keys.hasNext()) {
            key = (String)keys.next();
            Pattern p = Pattern.compile('^' + key + '$');
            Matcher m = p.matcher(currentValue);
            if(m.matches()) {
                normalizedValue = (String)equivilantValues.get(key);
                return normalizedValue;
            }
        }
        return currentValue;
    }
    
    /**
     * Return information regarding whether or not we are running under
     * Unix operating system.
     * @return true if we are running under any of Unix operating systems
     */
    public static boolean isUnix(){
        // Meaningful only after loadNativeLibrary; LwiNativeProvider's class initialization
        // guarantees that for its callers.
        return _isUnix;
    }
}
