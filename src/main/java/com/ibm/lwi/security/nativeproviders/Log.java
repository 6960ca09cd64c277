package com.ibm.lwi.security.nativeproviders;

import java.util.logging.Logger;

/**
 * This class provides access to the loging facility that is used through out all of LWI JAVA code 
 * This feature logs various things including informational messages and debug messages.
 */

public class Log {

  /**
   * One shared logger, named after this package, used by its classes.
   */
  static Logger logger = Logger.getLogger("com.ibm.lwi.security.nativeproviders");

}
