package com.ibm.lwi.security.nativeproviders;

/**
 * This class provides the native user/group registry access to the LWI JAVA code 
 * through the native code.  It provides method signatures to be loaded by the LWI 
 * native provider code.
 * 
 */

public class LwiNativeProviderImpl {

	    /**
	     * Implemented by the library LwiNativeLoader loads. Calling any of these before the load
	     * throws UnsatisfiedLinkError, so callers go through LwiNativeProvider, whose static
	     * initializer performs it.
	     */
	    static native String[] getUsers ();
	    
	    static native String[] getGroups ();

	    static native String[] getUsersByGroup (String groupName, boolean includeNested);

	    static native String[] getGroupsByGroup(String groupName);

	    static native String[] getGroupsByUser (String userName, boolean includeNested);

	    /**
	     * Returns a boolean, while isValid returns an int code that LwiNativeProvider passes
	     * through unchanged.
	     */
	    static native boolean checkUser (String userName, String userPass) ;
        
        /* Validates userName password */
        static native int isValid (String userName, String userPass);

        /* Validate password of the user using PAM API (as opposed to direct
         * calls to OS API in method checkUser(), thus this is more likely to
         * handle corresponding PAM stack on *nix).
         * @param serviceName name of PAM service under which validation is done
         * @param userName 
         * @param userPass
         * @return on success returns original user name, null otherwise 
         */
        static native String checkUserPAM (String serviceName, String userName, String userPass);
        
	    static native void putenv (String envValue);

        static native String getUserDescription(String userName);
        
        static native String getUserRegisteredName(String userName);
        
        static native String getUserFullName(String userName);
        
        static native String getGroupDescription(String groupName);
        
        static native byte[] getUserIcon(String userName);
        
        static native String getUserEmail(String userName);
        
        static native boolean isUserAdministrator(String userName);

        /**
         * Fills userInfo in place and returns SUCCESS, FAILURE or ERR_UNSUPPORTED.
         */
        static native int getUserInfo(String userName, Object userInfo);

        static native boolean startNotification(Object notificationMgr);

        static native void stopNotification(boolean stop);
        
        static native boolean isNotificationSupported();
}
