/*
 * Exposes static user and group registry queries, password checks and change-notification hooks.
 * Loading the class first loads the platform's native library through LwiNativeLoader, and that
 * same call sets the flag that isUnix reads. Most lookups then branch on that flag, going either
 * to PasswdTable or to the native methods in LwiNativeProviderImpl. The password checks, putenv
 * and the notification calls skip that branch and go to native code. Most methods catch any
 * Throwable, log it and return a default (null, false or FAILURE). main is a command-line harness
 * that calls any public method by name through reflection.
 */
package com.ibm.lwi.security.nativeproviders;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.imageio.ImageIO;

/**
 * This class provides the native user/group registry access to the LWI JAVA code 
 * through the native code.
 *
 */
public class LwiNativeProvider {

    /**
     * Status codes returned by getUserInfo and isValid; getUserInfo returns ERR_UNSUPPORTED on
     * Unix without calling native code.
     */
    public final static int ERR_UNSUPPORTED = 100;
    public final static int SUCCESS = 0;
    public final static int FAILURE = -1;
    private static final String CLASS_NAME = LwiNativeProvider.class.getName();
    private static Hashtable _passwdTable = null;
    
    /**
     * Loads the native library when the class is initialized.
     * @exception  java.lang.RuntimeException
     */
    static {
        // This runs before any static method, so isUnix is always decided before a query branches
        // on it. If loading throws, class initialization fails and every later use of this class
        // fails too.
        LwiNativeLoader.loadNativeLibrary();
    }
    
    /**
     * Failures are logged at SEVERE and swallowed, so callers get null rather than an exception
     * and must check for it.
     */
    public static String[] getUsers(){
        
        Log.logger.entering(CLASS_NAME, "getUsers");
        String[] users = null;
        try {
        	if(isUnix()){
        		users = PasswdTable.getUsers();
        	} else {
        		users = LwiNativeProviderImpl.getUsers();
        	}
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "getUsers", null, t);
        }
        Log.logger.exiting(CLASS_NAME, "getUsers", users);
        return users;
    }
    
    /**
     * The filter is only logged; this overload always throws UnsupportedOperationException, and so
     * does the getGroups(String) overload.
     */
    public static String[] getUsers (String filter){
        Log.logger.entering(CLASS_NAME, "getUsers","filter: "+filter);
        Log.logger.exiting(CLASS_NAME, "getUsers", "Not implemented method. Throwing UnsupportedOperationException.");
        throw new UnsupportedOperationException();
    }
    
    public static String[] getGroups(){
        Log.logger.entering(CLASS_NAME, "getGroups");
        String[] groups = null;
        try {
        	if(isUnix()){
        		groups = PasswdTable.getGroups();
        	} else {
        		groups = LwiNativeProviderImpl.getGroups();
        	}
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "getGroups", null, t);
        }
        Log.logger.exiting(CLASS_NAME, "getGroups",groups);

        return groups;
    }
    
    public static String[] getGroups (String filter){
        Log.logger.entering(CLASS_NAME, "getGroups","filter: "+filter);
        Log.logger.exiting(CLASS_NAME, "getGroups", "Not implemented method. Throwing UnsupportedOperationException.");
        throw new UnsupportedOperationException();
    }
    
    /**
     * Defaults to including nested membership.
     */
    public static String[] getUsersByGroup(String groupName){
    	return getUsersByGroup(groupName, true);
    }
    
    public static String[] getUsersByGroup(String groupName, boolean includeNested){
        Log.logger.entering(CLASS_NAME, "getUsersByGroup", 
                new Object[]{"groupName: "+groupName, "includeNested: " + includeNested});
        String[] users = null;
        try {
        	if(isUnix()){
        		// On Unix only the group name is passed on; includeNested affects only the native
        		// path.
        		users = PasswdTable.getUsersByGroup(groupName);
        	} else {
        		users = LwiNativeProviderImpl.getUsersByGroup(groupName, includeNested);
        	}
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "getUsersByGroup", null, t);
        }
        Log.logger.exiting(CLASS_NAME, "getUsersByGroup",users);
        return users;
    }
    
    /**
     * Follows the same pattern as getUsers: choose the source by platform, then return null on any
     * Throwable.
     */
    public static String[] getGroupsByGroup(String groupName){
        Log.logger.entering(CLASS_NAME, "getGroupsByGroup", "groupName: "+groupName);
       
        String[] groups = null;
        try {
        	if(isUnix()){
        		groups = PasswdTable.getGroupsByGroup(groupName);
        	} else {
        		groups = LwiNativeProviderImpl.getGroupsByGroup(groupName);
        	}
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "getGroupsByGroup", null, t);
        }
        Log.logger.exiting(CLASS_NAME, "getGroupsByGroup",groups);
        return groups;
    }
    
    /**
     * Like getUsersByGroup, this defaults includeNested to true, and the Unix path ignores that
     * flag.
     */
    public static String[] getGroupsByUser(String userName){
    	return getGroupsByUser(userName, true);
    }
    
    public static String[] getGroupsByUser(String userName, boolean includeNested){
        Log.logger.entering(CLASS_NAME, "getGroupsByUser", 
        		new Object[]{"userName: "+userName, "includeNested: " + includeNested});
        String[] groups = null;
        try {
        	if(isUnix()){
        		groups = PasswdTable.getGroupsByUser(userName);
        	} else {
        		groups = LwiNativeProviderImpl.getGroupsByUser(userName, includeNested);
        	}
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "getGroupsByUser", null, t);
        }
        Log.logger.exiting(CLASS_NAME, "getGroupsByUser",groups);
        return groups;
    }
        
    
    /**
     * Single-attribute lookups log failures at INFO rather than SEVERE and return null. The same
     * holds for getUserDescription, getGroupDescription, getUserFullName, getUserIcon and
     * getUserEmail.
     */
    public static String getUserRegisteredName(String userName) {
        Log.logger.entering(CLASS_NAME, "getUserRegisteredName", "userName: "+userName);
        
        String registeredName = null;
        try {
        	if(isUnix()){
        		registeredName = PasswdTable.getUserRegisteredName(userName);
        	} else {
        		registeredName = LwiNativeProviderImpl.getUserRegisteredName(userName);
        	}
        } catch (Throwable t) {
            Log.logger.logp(Level.INFO, CLASS_NAME, "getUserRegisteredName", null, t);
        }

        Log.logger.exiting(CLASS_NAME, "getUserRegisteredName", registeredName);
        return registeredName;
    }
    
    public static String getUserDescription(String userName){
        Log.logger.entering(CLASS_NAME, "getUserDescription", "userName: "+userName);
        
        String description = null;
        try {
        	if(isUnix()){
        		description = PasswdTable.getUserDescription(userName);
        	} else {
        		description = LwiNativeProviderImpl.getUserDescription(userName);
        	}
        } catch (Throwable t) {
            Log.logger.logp(Level.INFO, CLASS_NAME, "getUserDescription", null, t);
        }

        Log.logger.exiting(CLASS_NAME, "getUserDescription", description);
        return description;
    }
    
    public static String getGroupDescription(String groupName){
        Log.logger.entering(CLASS_NAME, "getGroupDescription", "groupName: "+groupName);
        
        String description = null;
        try {
        	if(isUnix()){
        		description = PasswdTable.getGroupDescription(groupName);
        	} else {
        		description = LwiNativeProviderImpl.getGroupDescription(groupName);
        	}

        } catch (Throwable t) {
            Log.logger.logp(Level.INFO, CLASS_NAME, "getGroupDescription", null, t);
        }

        Log.logger.exiting(CLASS_NAME, "getGroupDescription", description);
        return description;
    }
    
    public static String getUserFullName(String userName){
        Log.logger.entering(CLASS_NAME, "getUserFullName", "userName: "+userName);
        
        String fullName = null;
        try {
        	if(isUnix()){
        		fullName = PasswdTable.getUserFullName(userName);
        	} else {
        		fullName = LwiNativeProviderImpl.getUserFullName(userName);
        	}
        } catch (Throwable t) {
            Log.logger.logp(Level.INFO, CLASS_NAME, "getUserFullName", null, t);
        }

        Log.logger.exiting(CLASS_NAME, "getUserFullName", fullName);
        return fullName;
    }
    
    /**
     * The result is raw bytes from the chosen source; main reads them with ImageIO as an image.
     */
    public static byte[] getUserIcon(String userName){
        Log.logger.entering(CLASS_NAME, "getUserIcon", "userName: "+userName);
        
        byte[] icon = null;
        try {
        	if(isUnix()) {
        		icon = PasswdTable.getUserIcon(userName);
        	} else {
        		icon = LwiNativeProviderImpl.getUserIcon(userName);
        	}
        } catch (Throwable t) {
            Log.logger.logp(Level.INFO, CLASS_NAME, "getUserIcon", null, t);
        }

        Log.logger.exiting(CLASS_NAME, "getUserIcon", icon);
        return icon;
    }
    
    public static String getUserEmail(String userName){
        Log.logger.entering(CLASS_NAME, "getUserEmail", "userName: "+userName);
        
        String email = null;
        try {
        	if(isUnix()){
        		email = PasswdTable.getUserEmail(userName);
        	} else {
        		email = LwiNativeProviderImpl.getUserEmail(userName);
        	}
        } catch (Throwable t) {
            Log.logger.logp(Level.INFO, CLASS_NAME, "getUserEmail", null, t);
        }

        Log.logger.exiting(CLASS_NAME, "getUserEmail", email);
        return email;
    }
    
    
    /**
     * This always calls native code, even on Unix, and returns false when that call throws.
     */
    public static boolean checkUser(String userName, String userPass){

        // Masks the password before logging. A non-empty password appears as seven asterisks, and
        // null or empty appears as an empty string, so the log shows whether a password was given
        // but never its content.
        String passwrd = userPass != null && userPass.length() != 0 ? "*******" : "";
        Log.logger.entering(CLASS_NAME, "checkUser", 
                new Object[]{"userName: "+userName, "userPass: "+passwrd});
        boolean res = false;        
        try {
            res = LwiNativeProviderImpl.checkUser(userName, userPass);
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "checkUser", null, t);
        }
        Log.logger.exiting(CLASS_NAME, "checkUser", new Boolean(res));
        return res;
    }
    
    /* Validates userName password. 
       Interface of function is the same as in checkUser function.
    */
    
    public static int isValid(String userName, String userPass){

        String passwrd = userPass != null && userPass.length() != 0 ? "*******" : "";
        Log.logger.entering(CLASS_NAME, "isValid", 
                new Object[]{"userName: "+userName, "userPass: "+passwrd});
        // FAILURE (-1) stays the result if the native call throws; otherwise the native return
        // code is passed through unchanged.
        int res = FAILURE;        
        try {
            res = LwiNativeProviderImpl.isValid(userName, userPass);
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "isValid", null, t);
        }
        Log.logger.exiting(CLASS_NAME, "isValid", new Integer(res));
        return res;
    }

    /**
     * Validate password of the user using PAM API (as opposed to direct
     * calls to OS API in method checkUser(), thus this is more likely to
     * handle corresponding PAM stack on *nix).
     * @param serviceName name of PAM service under which validation is done
     * @param userName 
     * @param userPass
     * @return on success returns original user name, null otherwise 
     */
    public static String checkUserPAM(String serviceName, String userName, String userPass){

        // The password is masked the same way as in checkUser; serviceName is passed to native
        // code but not logged.
        String passwrd = userPass != null && userPass.length() != 0 ? "*******" : "";
        Log.logger.entering(CLASS_NAME, "checkUserPAM", 
                new Object[]{"userName: "+userName, "userPass: "+passwrd});
        // Remains null when validation fails inside native code or when the call throws.
        String res = null;        
        try {
            res = LwiNativeProviderImpl.checkUserPAM(serviceName, userName, userPass);
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "checkUser", null, t);
        }
        Log.logger.exiting(CLASS_NAME, "checkUser", res);
        return res;
    }


    
    /**
     * Calls native code only when os.name is present and does not start with "Windows". For
     * example, "Linux" sets the variable, while "Windows 10" or a missing os.name does nothing.
     * Both branches log the exit.
     */
    public static void putenv(String envValue){

        Log.logger.entering(CLASS_NAME, "putenv", envValue);
        
        String osname = System.getProperty("os.name");
        if (osname != null && !osname.startsWith("Windows")) {
            try {
                LwiNativeProviderImpl.putenv(envValue);                
            } catch (Throwable t){
                // The value being set is included in the error log.
                Log.logger.logp(Level.SEVERE, CLASS_NAME, "putenv", "putenv "+envValue, t);
            }   
            Log.logger.exiting(CLASS_NAME, "putenv");
        }
        else {
            Log.logger.exiting(CLASS_NAME, "putenv");
        }
    }
    
    /**
     * Returns false both for a non-administrator and when the lookup throws, so the two cases
     * cannot be told apart.
     */
    public static boolean isUserAdministrator(String username){
    	Log.logger.entering(CLASS_NAME, "isUserAdministrator", "userName: "+username);
        
        boolean res = false;
        
        try {
        	if(isUnix()) {
        		res = PasswdTable.isUserAdministrator(username);
        	} else {
        		res = LwiNativeProviderImpl.isUserAdministrator(username);
        	}
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "isUserAdministrator", null, t);
        }
        
        Log.logger.exiting(CLASS_NAME, "isUserAdministrator", new Boolean(res));
        return res;
    }


    /**
     * getUserInfo method gets user attributes.
     * args:
     * userName - user name
     * userinfo - object to store user attributes
     * return:
     *   0 - success
     *  -1 - failure
     * 100 - unsupported on Unix
     */

    public static int getUserInfo(String userName, Object userInfo){
        // Return values: 0 success, -1 failure or exception, 100 on Unix, where the native call is
        // never made.
        Log.logger.entering(CLASS_NAME, "getUserInfo", "userName: "+userName);
        
        int res = FAILURE;
        try {
            if (isUnix()) {
                res = ERR_UNSUPPORTED;
            }
            else {
                res = LwiNativeProviderImpl.getUserInfo(userName, userInfo);
            }
        } catch (Throwable t){
            Log.logger.logp(Level.SEVERE, CLASS_NAME, "getUserInfo", null, t);
        }
        Log.logger.exiting(CLASS_NAME, "getUserInfo", new Integer(res));
        return res;
    }

    /**
     * Unlike the lookups, this has no try/catch, so native exceptions reach the caller. It also
     * has no Unix check.
     */
    public static boolean startNotificaion(Object notificationMgr) {
        Log.logger.entering(CLASS_NAME, "startNotificaion", notificationMgr);

        boolean success = LwiNativeProviderImpl.startNotification(notificationMgr);

        Log.logger.exiting(CLASS_NAME, "startNotificaion", Boolean.valueOf(success));
        return success;
    }

    /**
     * Also unguarded: exceptions from the native call propagate.
     */
    public static void stopNotificaion(boolean stop) {
        Log.logger.entering(CLASS_NAME, "stopNotificaion", "stop: " + stop);
        LwiNativeProviderImpl.stopNotification(stop);
        Log.logger.exiting(CLASS_NAME, "stopNotificaion");
    }

    /**
     * Reads the flag that loadNativeLibrary set during this class's static initialization.
     */
    public static boolean isUnix() {
        return LwiNativeLoader.isUnix();
    }
    
    public static boolean isNotificationSupported(){
        Log.logger.entering(CLASS_NAME, "isNotificationSupported");
        
        // The && short-circuits, so on Unix the native isNotificationSupported is never called and
        // the result is false.
        boolean isSupported = !isUnix() && LwiNativeProviderImpl.isNotificationSupported();
         
        Log.logger.exiting(CLASS_NAME, "isNotificationSupported", Boolean.valueOf(isSupported));
        return isSupported;
    }

    /**
     * The first argument names the method; the remaining arguments become its parameters.
     * Exceptions from reflection or from the invoked method leave main, since it declares throws
     * Exception.
     */
    public static void main(String [] args) throws Exception{
        if (args.length == 0) {
            System.err.println("Usage: LwiNativeProvider methodName [param param ...]");
            System.exit(1);
        }

        String methodName = args[0];
        // Both stay null when no parameters are given, which reflection treats as a zero-argument
        // call.
        Object[] params = null;
        Class[] paramTypes = null;

        System.out.print("Calling "+methodName+"(");
        if (args.length > 1){
            params =  new Object[args.length-1];
            paramTypes = new Class[args.length-1];

            // Each argument becomes a String parameter unless it starts with "boolean:", which
            // makes it a primitive boolean. For example, "getUsersByGroup admins boolean:false"
            // resolves getUsersByGroup(String, boolean) with false. Any text after "boolean:"
            // other than "true" (case-insensitive) yields false.
            for (int i=1; i<args.length; i++){
                params[i-1] = args[i];                                
                paramTypes[i-1] = String.class;
                if (args[i].startsWith("boolean:")){
                    params[i-1] = Boolean.valueOf(args[i].substring("boolean:".length()));
                    paramTypes[i-1] = Boolean.TYPE;
                }
                // Echoes the call being made; commas go before every parameter after the first.
                if ( i > 1){
                    System.out.print (",");
                }
                System.out.print (params[i-1]);
            }

        }
        System.out.println (")");        

        System.out.println ("Finding method "+methodName);
        
        // getMethod needs the exact parameter types built above and throws NoSuchMethodException
        // when no public method matches.
        Method method = LwiNativeProvider.class.getMethod(methodName,paramTypes);
        
        if (method == null) {
            System.err.println ("Method not found: "+methodName);
            System.exit(1);
        }
        
        // The target is null because every method here is static; primitive booleans are unboxed
        // from the Boolean values.
        Object returnValue = method.invoke(null,params) ;

        // Picks how to print by the runtime type of the result: arrays are listed as index=value
        // lines, and byte arrays go to the image path.
        if (returnValue instanceof String[]){
            String[] returnArray = (String[])returnValue;
            System.out.println ("Returned list:");
            for (int i = 0; i<returnArray.length; i++){
                System.out.println ("\t"+i+"="+returnArray[i]);
            }
        } else if (returnValue instanceof byte[]){
            // A byte[] result is treated as an image and written to Icon.bmp in the working
            // directory. Bytes that ImageIO cannot read are skipped, and IOExceptions are ignored.
            byte[] iconBytes = (byte[])returnValue;
            Image image = null;
            try {
                image = ImageIO.read(new ByteArrayInputStream(iconBytes));
                File outputfile = new File("Icon.bmp");
                if (image != null) {
                    ImageIO.write((RenderedImage) image, "bmp", outputfile);
                }
            } catch (IOException e) {}
        } else {
            // Covers scalars, booleans, Integer codes and null results.
            System.out.println ("Return value: "+returnValue);
        }
        
        // After putenv, starts "aixterm" and waits for it to exit. A process started this way
        // inherits the JVM process's environment. Any failure to start or wait is ignored.
        try{
            if ("putenv".equals(methodName)){
                Runtime.getRuntime().exec("aixterm").waitFor();
            }
        } catch (Exception e) {}
    }

}
