package com.ibm.lwi.security.nativeproviders;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 *
 * UNIX-specific native credential processing for: <br>
 * .Lookup a list of all users. <br>
 * .Lookup the list of users in a group. <br>
 * .Lookup the list of groups a user is in. <br>
 * .Lookup the user's registry name. <br>
 * .Lookup the user's description. <br>
 * .Lookup the user's full name. <br>
 * .Lookup the user's email. <br>
 * .Lookup the user's icon. <br>
 * .Lookup is the user is an administrator/superuser/some-such. <br>
 *<br>
 * All of the data is read in at one time from the passwd and group files and
 * stored, and it is reloaded only when one of the files has been modified.
 *
 */
public class PasswdTable {
	private static final String CLASS_NAME = PasswdTable.class.getName();
  
	  /**
	   * The passwd file that is loaded.  It defaults to /etc/passwd.
	   */
	  static File _passwdFile = new File("/etc/passwd"); 

	  /** Reference to the group file. */
	  static File _groupFile = new File("/etc/group");

	  /** Flag used for enabling debug in main, not loaded off of settings. */
	  private static boolean _debug = false;
	  
	  /** Keeps the list of known administrator users. */
	  private static Vector<String> _adminUsers = null;
	  
	  /**
	   * System property holding a comma separated list of the users which are
	   * administrative users, used by the "isUserAdministrator" method.
	   */
	  private static final String ADMIN_USER_PROP_NAME = "com.ibm.lwi.security.linux.unix.useradmin";
	  

	  /** key=user, value=Vector(groups) */
	  private static Hashtable _userToGroups;
	  /** key=group, value=Vector(users) */
	  private static Hashtable _groupToUsers;

	  /** key=gid, value=group name */
	  private static Hashtable _gidToGroup;
	  /** key=group name, value=gid */
	  private static Hashtable _groupToGid;
	  
	  /** key=user, value=uid */
	  private static Hashtable _userToUid;
	  
	  /** used by getUserDescription, key=user, value=description */
	  private static Hashtable _userToDescription;
	  
	  /** sorted list of all users in the registry */
	  private static String[] _allUsers;
	  
	  /** sorted list of all groups in the registry */
	  private static String[] _allGroups;
  
  /** @return list of all users */
  public static synchronized String[] getUsers() {  
  	Log.logger.entering(CLASS_NAME, "getUsers");
    loadSystemFiles();
    if (_allUsers == null) {
    	Log.logger.logp(Level.FINE, CLASS_NAME, "getUsers", "Creating _allUsers");
    	// Users are taken only from passwd entries. A name that appears only in a group's member
    	// list is not included.
    	Set userKeys = _userToDescription.keySet();
    	_allUsers = new String[userKeys.size()];
    	_allUsers = (String[])userKeys.toArray(_allUsers);
    	Arrays.sort(_allUsers);
    }
    
	Log.logger.exiting(CLASS_NAME, "getUsers");
    // A clone is returned so callers cannot reorder or overwrite the cached sorted array.
    return _allUsers.clone();
  }
  
  /** @return list of all groups */
  public static synchronized String[] getGroups() {
  	Log.logger.entering(CLASS_NAME, "getGroups");

  	loadSystemFiles();
    if (_allGroups == null) {
    	Log.logger.logp(Level.FINE, CLASS_NAME, "getGroups", "Creating _allUsers");
    	// There is one entry per distinct gid. A group dropped because of a malformed line does
    	// not appear.
    	Collection groupNames = _gidToGroup.values();
    	_allGroups = new String[groupNames.size()];
    	_allGroups = (String[])groupNames.toArray(_allGroups);
    	Arrays.sort(_allGroups);
    }
    
	Log.logger.exiting(CLASS_NAME, "getGroups");
    return _allGroups.clone();
  }
  
  /** @return all users in a given group */
  public static synchronized String[] getUsersByGroup(String groupName) {
  	Log.logger.entering(CLASS_NAME, "getUsersByGroup", groupName);
  	String[] users = null;

    loadSystemFiles();
    
    // A group with no members, or one not known at all, has no entry in _groupToUsers, so null is
    // returned rather than an empty array.
    users = getValueAsArray(_groupToUsers, groupName);

  	Log.logger.exiting(CLASS_NAME, "getUsersByGroup");
  	  if (users == null) {
  	  	return null;
  	  }
  	  // The table may now hold this exact array, so a copy is returned to protect it.
  	  return users.clone();
  }
  
  /** @return groups that are a member of the given group.  Note: this is currently not supported for UNIX. */
  public static String[] getGroupsByGroup(String groupName) {
  	Log.logger.entering(CLASS_NAME, "getGroupsByGroup", groupName);
  	String[] groups = null;
  	// Groups not supported for operating system.
  	Log.logger.exiting(CLASS_NAME, "getGroupsByGroup");
  	// This always returns null and reads no files, so no lock is needed.
  	return groups;
  }
  
  /** @return groups for a given user */
  public static synchronized String[] getGroupsByUser(String userName) {
  	Log.logger.entering(CLASS_NAME, "getGroupsByUser", userName);

  	if (userName == null) {
 	  Log.logger.exiting(CLASS_NAME, "getGroupsByUser");
  	  return null;
  	}
    loadSystemFiles();
    
    // A user with neither a primary group nor any group-file membership gets null.
    String[] groups = getValueAsArray(_userToGroups, userName);
  	Log.logger.exiting(CLASS_NAME, "getGroupsByUser");
  	  if (groups == null) {
  	  	return null;
  	  }
  	  return groups.clone();
  }

  /** @return registered name for the given user */
  public static synchronized String getUserRegisteredName(String userName) {
  	Log.logger.entering(CLASS_NAME, "getUserRegisteredName", userName);

  	String registeredName = null;
  	loadSystemFiles();
  	// Only the passwd file is consulted. The registered name is the login name itself.
  	if ((userName == null) || (_userToDescription.get(userName) == null)) {
  		registeredName = null;
  	} else {
  		registeredName = userName;
  	}
  	Log.logger.exiting(CLASS_NAME, "getUserRegisteredName", registeredName);
    return registeredName;
  }

  /** @return description for the given user */
  public static synchronized String getUserDescription(String userName) {
  	Log.logger.entering(CLASS_NAME, "getUserDescription", userName);

  	String description = null;
  	if (userName == null) {
  		Log.logger.exiting(CLASS_NAME, "getUserDescription", "userName=null");
  		return null;
  	}
  	loadSystemFiles();
  	description = (String) _userToDescription.get(userName);
  	Log.logger.exiting(CLASS_NAME, "getUserDescription", description);
    return description;
  }

  /** @return description for the given group */
  public static synchronized String getGroupDescription(String groupName) {
  	Log.logger.entering(CLASS_NAME, "getGroupDescription", groupName);

  	String description = null;
    loadSystemFiles();
    // A known group gets "" and an unknown or null group gets null, so callers can test existence
    // by checking for null.
    if ((groupName == null) || (_groupToGid.get(groupName) == null)) {
    	description = null;
    } else {
    	// no basic description of each group at this time
    	description = "";
    }
  	Log.logger.exiting(CLASS_NAME, "getGroupDescription", description);
    return description;
  }

  /**@return full name for given user.  Note: this is currently not supported for UNIX. */
  public static synchronized String getUserFullName(String userName) {
  	Log.logger.entering(CLASS_NAME, "getUserFullName", userName);
  	String fullName = null;

    loadSystemFiles();
    // Existence is decided by a passwd entry; a known user gets "", and an unknown user gets null.
    if ((userName == null) || (_userToDescription.get(userName) == null)) {
    	fullName = null;
    } else {
    	// no full name available yet
    	fullName = "";
    }

  	Log.logger.exiting(CLASS_NAME, "getUserFullName", fullName);
    return fullName;
  }

  /**@return user icon.  Note: this is currently not supported for UNIX. */
  public static byte[] getUserIcon(String userName) {
  	Log.logger.entering(CLASS_NAME, "getUserIcon", userName);
  	byte[] icon = null;
    // no icon available yet
  	Log.logger.exiting(CLASS_NAME, "getUserIcon", icon);
    // This always returns null without loading the files.
    return icon;
  }

  /**@return email address for given user.  Note: this is currently not supported for UNIX. */
  public static synchronized String getUserEmail(String userName) {
  	Log.logger.entering(CLASS_NAME, "getUserEmail", userName);
  	String email = null;
    loadSystemFiles();
    // As with the full name, a known user gets "" and an unknown or null user gets null.
    if ((userName == null) || (_userToDescription.get(userName) == null)) {
    	email = null;
    } else {
    	// no email available yet
    	email = "";
    }

  	Log.logger.exiting(CLASS_NAME, "getUserEmail", email);
    return email;
  }

  /**
   * Sets up the _adminUser property that contains the list of super user
   * names.  This is done by reading {@value #ADMIN_USER_PROP_NAME} from
   * the System properties.  If a value is supplied then it is used from
   * there, otherwise the default of "root" is used for the super user.
   */
  private static void setupAdminUsers() {
  	String methodName = "setupAdminUsers";
  	  // The list is built once. Later changes to the system property have no effect until the
  	  // class is reloaded.
  	  if (_adminUsers != null) {
  	  	return;
  	  }
  	  Vector users = new Vector(); 
  	  String userNames = System.getProperty(ADMIN_USER_PROP_NAME);
  	  if (userNames != null) {
  	  	userNames = userNames.trim();
  	  }
  	  if ((userNames == null) || (userNames.length() == 0)) {
  	  	userNames = "root";
  	  }
  	  Log.logger.logp(Level.INFO, CLASS_NAME, methodName, ADMIN_USER_PROP_NAME + "=" + userNames );
  	  // Each comma-separated name is trimmed, so " root, admin " gives ["root", "admin"].
  	  StringTokenizer tokenizer = new StringTokenizer(userNames, ",");
  	  while (tokenizer.hasMoreTokens()) {
  	  	String userName = tokenizer.nextToken().trim();
  	  	users.addElement(userName);
  	  }
  	  _adminUsers = users;
  }
  
  /** @return TRUE if the given user is administrator. */
  public static synchronized boolean isUserAdministrator(String userName) {
  	Log.logger.entering(CLASS_NAME, "isUserAdministrator", userName);
  	boolean result = false;
  	String[] groups;
  	if (userName == null) {
  		return false;
  	}
    loadSystemFiles();
    /* Support a specific list of users that are also treated as superusers. */
    setupAdminUsers();
    // The checks run in order: the configured admin names, then uid "0", then membership in
    // "system" or "root". The first match returns true.
    if (_adminUsers.contains(userName)) {
    	return true;
    }
    
    /* Determine if the current UID is "0" which is supposed to indicate super user. */
    String uid = (String) _userToUid.get(userName);
    // The uid is compared as text, so only the exact string "0" matches.
    if ((uid != null) && (uid.equals("0"))) {
    	return true;
    }

    // getGroupsByUser returns a clone, so scanning it does not touch the cached array. The lock is
    // already held, and re-entering it is permitted.
    groups = getGroupsByUser(userName);
    if (groups == null) {
      return false;
    }
    
    for (int index = 0; index < groups.length; index++) {
      if ("system".equals(groups[index]) || "root".equals(groups[index])) {
        return true;
      }
    }
  	Log.logger.exiting(CLASS_NAME, "isUserAdministrator", Boolean.valueOf(result));
    return result;
  }
  
  /*================================================================*/
  /* File processing code to support the native functions above.    */
  /*================================================================*/
  /**
   * Allows reload of the information.
   * <br>
   * This method depends upon _passwdFile and _groupFile being accurately initialized.
   * Both files must exist.
   * <br>
   * This method uses the "last updated" values on the files to determine if a reload is needed. If
   * the files have not changed then no reload will occur.
   * @return true if the reload was successful, false otherwise
   */
  private static synchronized boolean loadSystemFiles() {
  	String methodName = "loadSystemFiles";
    if (!_passwdFile.exists()) {
    	Log.logger.logp(Level.SEVERE, CLASS_NAME, methodName, 
    			Msg.formatter.getString("MISSING_PASSWD_FILE", _passwdFile.getAbsolutePath()) 
    			+ "  " + Msg.formatter.getString("NO_USERS_GROUPS"));
    	initTables();
    	return false;
    }
    if (!_groupFile.exists()) {
    	Log.logger.logp(Level.SEVERE, CLASS_NAME, methodName, 
    			Msg.formatter.getString("MISSING_PASSWD_FILE", _groupFile.getAbsolutePath()) 
    			+ "  " + Msg.formatter.getString("NO_USERS_GROUPS"));

    	initTables();
    	return false;
    }
    if ((_passwdFile.lastModified() == _passwdLastModified) &&
        (_groupFile.lastModified() == _groupLastModified)
        ) {
    	return true;
    }
    
    
    // Every table is cleared here, so any String[] values that getValueAsArray cached are dropped.
    // During a load all values are Vectors again, which saveUserGroup relies on.
    initTables();
    // The timestamps are taken before parsing. If a file changes while it is being read, the
    // stored time is older than the file, and the next call reloads it.
    long startPasswdTime = _passwdFile.lastModified();
    long startGroupTime = _groupFile.lastModified();
    // The group file must be processed before the passwd file, because processUserLine resolves
    // each user's primary gid through _gidToGroup. If either file fails to read, the timestamps
    // stay at the zero set by initTables, so the next call tries a full reload again.
    if (processGroupFile() && processPasswdFile()) {
	  _passwdLastModified = startPasswdTime;
	  _groupLastModified = startGroupTime;
    } else {
    	Log.logger.logp(Level.SEVERE, CLASS_NAME, methodName, Msg.formatter.getString("NO_USERS_GROUPS"));
    	return false;
    }
    return true;
  }

  /**
   * Loads the information found in the group file.
   * @see #processGroupLine
   * @return true if the group file was processed, false otherwise
   */
  private static boolean processGroupFile() {
  	String[] fileLines = readFileLines(_groupFile);
  	if (fileLines == null) {
  		return false;
  	}
  	for (int index = 0;index < fileLines.length;index++) {
  		String currentLine= fileLines[index];
  		processGroupLine(currentLine);
  	}
  	return true;
  }
  
  /**
   * Processes the passwd file. This method depends upon _passwdFile being accurately initialized.
   * This method assumes that groupToUsers and userToGroups have been created and does not check
   * for that case, so the calling method is responsible for getting those initialized.
   * Lines that do not have enough fields are ignored.
   * Note, typical line format is:
   * username:x:uid:gid:comment:homedir:login shell
   * @return true if success, false otherwise
   * 
   */
  private static boolean processPasswdFile() {
  	String[] fileLines = readFileLines(_passwdFile);
  	if (fileLines == null) {
  		return false;
  	}
  	for (int index = 0;index < fileLines.length;index++) {
  		String currentLine= fileLines[index];
  		processUserLine(currentLine);
  	}
  	return true;
  }
  
  /**
   * Processes a line of the passwd file, recording the user's description, uid
   * and primary group.
   * 
   * <br>Assumptions:
   * <br>1: the necessary Hashtables have been allocated and initialized
   * <br>2: the group file has already been processed
   * @param userLine
   */
  private static void processUserLine(String userLine) {
  	String methodName = "processUserLine";
  	// Five colons means the first five fields are present. For "root:x:0:0:root:/root:/bin/bash"
  	// the colons are at [4,6,8,10,15], giving name "root", uid "0", gid "0" and description
  	// "root". Lines with fewer fields, including blank lines, are skipped.
  	int[] colons = findColons(userLine, 5);
  	if (colons == null) {
  		return;
  	}
  	String userName = (userLine.substring(0,colons[0])).trim();
  	String uid = (userLine.substring(colons[1] + 1, colons[2])).trim();
  	String primaryGroupId = (userLine.substring(colons[2] + 1, colons[3])).trim();
  	// Unlike the other fields, the description is not trimmed, so surrounding spaces or a trailing
  	// '\r' are kept.
  	String userDescription = (userLine.substring(colons[3] + 1, colons[4]));
  	_userToDescription.put(userName, userDescription);
  	_userToUid.put(userName, uid);
  	
  	String primaryGroupName = (String)_gidToGroup.get(primaryGroupId);
  	
  	if (Log.logger.isLoggable(Level.FINE)) {
  		Log.logger.logp(Level.FINE, CLASS_NAME, methodName, "user name: " + userName + " group: " 
  				+ "(" + primaryGroupId + "-" + primaryGroupName + ")" + " desc: " + userDescription);
  	}
  	// A user whose primary gid is not in the group file keeps a description and uid, so getUsers
  	// still lists the user. No primary group is recorded for that user.
  	if (primaryGroupName == null) {
  		/*
  		 * The primary group was not found in the group table.
  		 */
  		return;
  	}
  	saveUserGroup(userName, primaryGroupName);
  }
  
  /**
   * Adds the given userName/groupName pairing into the UNIX user group data
   * being built.  Checks are made to prevent duplicate data from being added.
   * Neither table will contain a key that has an empty or a null data set.
   * Each entry in each table is a Vector.
   * @see #_userToGroups
   * @see #_groupToUsers
   * <br>
   * Note, all input parameters are assumed to be valid.
   * @param userName - user to associate with the group
   * @param groupName - the group that is associated with the user
   */
  private static void saveUserGroup(String userName, String groupName) {
	  // Only called while loading, when every value is still a Vector. The contains checks keep a
	  // user who is listed both as primary and as a member from appearing twice.
	  Vector groupList = (Vector) _userToGroups.get(userName);
      //if group list not found for this user, then start one
  	  if (groupList == null) {
  		groupList = new Vector();
  		_userToGroups.put(userName, groupList);
  	  }
  	if (!groupList.contains(groupName)) {
  	  groupList.addElement(groupName);
    }

  	Vector userList = (Vector) _groupToUsers.get(groupName);
  	//if user list not found for this group, then start one
  	if (userList == null) {
  		userList = new Vector();
  		_groupToUsers.put(groupName, userList);
  	}
  	if (!userList.contains(userName)) {
  		userList.addElement(userName);
  	}
  }
  
  /**
   * Processes a single line of the group file.
   * <br>Assumptions:
   * <br>1: the necessary Hashtables have been allocated and initialized
   * <br>2: the data in the input line is properly formatted
   *<br>
   * This method records the group id and sets up both
   * the {@link #_userToGroups} and the {@link #_groupToUsers} tables for the
   * users listed in the line.
   * 
   * <br>Note, typical line format is:
   * groupname: x: groupid: user, user, user
   * @param groupLine
   */
  private static void processGroupLine(String groupLine) {
  	String methodName = "processGroupLine";
  	// For "staff:x:50:alice,bob" the colons are at [5,7,10], giving gid "50" and members
  	// "alice,bob". A line with only two colons, such as "staff:x:50", is skipped entirely, so that
  	// group is unknown.
  	int[] colons = findColons(groupLine, 3);
  	if (colons == null) {
  		return;
  	}
  	String groupName = (groupLine.substring(0,colons[0])).trim();
  	String gid = (groupLine.substring(colons[1] + 1, colons[2])).trim();
  	String userList = "";
  	// The length check handles a line that ends at the third colon, which leaves the member list
  	// empty.
  	if ((colons[2] + 1) < groupLine.length()) {
  		userList = (groupLine.substring(colons[2] + 1)).trim();
  	}
  	if (Log.logger.isLoggable(Level.FINE)) {
  		Log.logger.logp(Level.FINE, CLASS_NAME, methodName, 
  				"group name: " + groupName + " id: " + gid + " users: " + userList);
  	}
  	// A later line with the same gid or the same name replaces the earlier mapping in that table.
  	_gidToGroup.put(gid, groupName);
  	_groupToGid.put(groupName, gid);
  	// StringTokenizer skips empty fields between commas, so "a,,b" yields only "a" and "b".
  	StringTokenizer userTokenizer = new StringTokenizer(userList, ",");
  	while (userTokenizer.hasMoreTokens()) {
  	  String userName = userTokenizer.nextToken();
  	  userName = userName.trim();
	  saveUserGroup(userName, groupName);
  	}
  }

  
  /**
   * Finds upto numColon colons in the string and returns the
   * index positions of those colons. The indexes are returned in the order
   * found within the string. This assumes single character comparisons to ':' character.
   * @param line string to search
   * @param numColons number of colons to get
   * @return the extracted colons if enough colons were found, null otherwise. If null is returned
   * the line is logged.
   */
  private static int[] findColons(String line, int numColons) {
  	String methodName = "findColons";
  	int[] returnColons = new int[numColons];
  	int lineLength = line.length();
  	int colonIndex = 0;
    for (int lineIndex = 0;
    	    lineIndex < lineLength && colonIndex < numColons;
    		lineIndex++) {
      if (line.charAt(lineIndex) == ':') {
	    returnColons[colonIndex++] = lineIndex;	  
      }
  	}
  	// Fewer colons than requested yields null. Colons beyond numColons are never scanned, so extra
  	// fields are ignored.
  	if (colonIndex != numColons) {
  		Log.logger.logp(Level.FINE, CLASS_NAME, methodName, 
  			  "Line does not have " + numColons + " colons: " + line);
  		return null;
  	}
  	return returnColons;
  }
  
  /**
   * Reads all the lines of a file.
   * @param inputFile file to read
   * @return the lines of the file, or null if the file could not be read
   */
  private static String[] readFileLines(File inputFile) {
  	String methodName = "readFileLines";
    byte[] fileBytes;
  	try {
  		InputStream fileInput = new FileInputStream(inputFile);
  		fileBytes = new byte[fileInput.available()];
  		fileInput.read(fileBytes);
  		fileInput.close();
  	} catch (Throwable t) {
  	  Log.logger.logp(Level.SEVERE, CLASS_NAME, methodName, 
  	  		Msg.formatter.getString("ERROR_READING_FILE", inputFile.getAbsolutePath(), t.toString()), t);
  	  return null;
  	}
  	Vector fileLines = new Vector();
  	int lineNum = -1;
  	int lineStart = 0;
  	int lineEnd = 0;
  	// The loop ends once lineStart passes the data, so a trailing '\n' does not add an empty last
  	// line. Lines are split on '\n' only, so a '\r' stays at the end of each line.
  	while (lineStart < fileBytes.length) {
  	  lineNum++;
  	  /*
  	   * Get bytes for the line, the line does not contain the '\n'.
  	   */
  	  for (	lineEnd = lineStart;
  	  		lineEnd < fileBytes.length && fileBytes[lineEnd] != '\n';
  	  		lineEnd++) {
  	  }
  	  try {
  	    // The bytes are decoded with the platform default charset.
  	    String lineString = new String(fileBytes, lineStart, lineEnd - lineStart);
  	    if (_debug) {
  	      System.out.println("line:" + '>' + lineString + '<');
  	    }
  	    fileLines.addElement(lineString);
  	  } catch (Throwable t) {
  	    Log.logger.logp(Level.FINE, CLASS_NAME, methodName, 
  	    		"Could not convert line #" + lineNum + " of " + inputFile);
  	  }
  	  /*
  	   * lineEnd points at the '\n' (or the end of the data), so the
  	   * next line starts right after it.
  	   */
  	  lineStart = lineEnd + 1;
  	}
  	String[] returnLines = new String[fileLines.size()];
  	returnLines = (String[]) fileLines.toArray(returnLines);
  	return returnLines;
  }
	  
	/**
	 * Converts a table value from a Vector to an array of strings. If a conversion is done, then
	 * the new array is stored back into the hashtable.
	 * <br>
	 * Note, the caller is oblivious to the conversion done here.
	 * @param hashtable hashtable to query
	 * @param key index to access into the hashtable
	 * @return the value if it was already a string array or the one assigned on the conversion,
	 * or null if the table, the key or the value is null
	 * @throws IllegalArgumentException if the value is neither a String[] nor a Vector
	 */
  	private static String[] getValueAsArray(Hashtable hashtable, String key) {
	    // A null key returns null before any lookup, because Hashtable rejects null keys.
	    if ((hashtable == null) || (key == null)) {
	    	return null;
	    }
	    Object value = hashtable.get(key);
	    if (value == null) {
	    	return null;
	    }
	    if (value instanceof String[]) {
	    	return (String[]) value;
	    }
	    if (Log.logger.isLoggable(Level.FINE)) {
	    	Log.logger.logp(Level.FINE, CLASS_NAME, "getValueAsArray", "Converting values to array for " + key);
	    }
	    if (value instanceof Vector) {
		  Vector valueVector = (Vector) value;
		  String[] valueArray = new String[valueVector.size()];
		  valueArray = (String[]) valueVector.toArray(valueArray);
		  // The Vector is replaced in the table with the array, so later lookups return the same
		  // array without converting it again. This only holds until the next reload, and the
		  // public callers clone the array before handing it out.
		  hashtable.put(key, valueArray);
		  return valueArray;
	    }
	    // Reaching here means the table holds a type other than String[] or Vector.
	    throw new IllegalArgumentException("hashtable.get(" + key + ") != Vector"); 
  	}

	/**
	 * Supporting method for testing purposes.  It inspects the given values and
	 * writes them to the standard output.
	 * @param name name to associate with the value
	 * @param value an object, if it is an array of Strings then that data is output
	 */
  	private static void printValue(String name, Object value) {
	    System.out.println("----------------\n");
	    if (value == null) {
	    	System.out.println(name + " is null");
	  	  System.out.println("\n----------------");
	    	return;
	    }
	    if (value instanceof String[]) {
	      String[] values = (String[]) value;
	  	  for (int index = 0; index < values.length; index++) {
	  	    System.out.println(name + " " + index + ": >" + values[index] + '<');
	      }
	    } else {
	  	  System.out.println(name + " >" + value + '<');
	    }
	    System.out.println("\n----------------");
  	}
  	
  /**
   * For testing purposes main reads in the user and group files from /tmp and
   * outputs the user and group information found there. The tests are repeated
   * each time enter is pressed.
   * @param args the id of a user to use in the lookup of user groups, if none are
   * given a set of default tests is run.
   */
  public static void main(String[] args) throws Exception {
    Handler handler = new ConsoleHandler();
    handler.setLevel(Level.ALL);
    Log.logger.addHandler(handler);
    Log.logger.setLevel(Level.ALL);
    _debug = true;
    // Pointing at different files makes the first call load them, because the stored timestamps
    // start at zero.
    _passwdFile = new File("/tmp/passwd");
    _groupFile = new File("/tmp/group");
    if (args.length != 0) {
      printValue("getGroupsByUser " + args[0], getGroupsByUser(args[0]));
      // A single lookup runs, then the program exits instead of looping.
      System.exit(1);
    }
    while (true) {
      System.out.println("===============================================");
      System.out.println("===============================================");
      System.out.println("== Begin Tests                               ==");
      System.out.println("===============================================");
      System.out.println("===============================================");
      String[] users = getUsers();
      printValue("User", users);
      users = getUsers();
      printValue("User2", users);
      String[] groups = getGroups();
      printValue("Group", groups);
      users = getUsersByGroup("staff");
      printValue("Users by group staff", users);
      users = getUsersByGroup("system");
      printValue("Users by group system", users);
      users = getUsersByGroup("bogus group");
      printValue("Users by group bogus group", users);
      users = getUsersByGroup(null);
      printValue("Users by group null", users);
      groups = getGroupsByUser("root");
      printValue("Groups by user root", groups);
      groups = getGroupsByUser("bogus user");
      printValue("Groups by bogus user ", groups);
      groups = getGroupsByUser(null);
      printValue("Groups by null user ", groups);
      printValue("getUserRegisteredName null", getUserRegisteredName(null));
      printValue("getUserRegisteredName root", getUserRegisteredName("root"));
      printValue("getUserDescription null", getUserDescription(null));
      printValue("getUserDescription root", getUserDescription("root"));
      printValue("getUserDescription bogus user", getUserDescription("bogus user"));
      printValue("getGroupDescription null", getGroupDescription(null));
      printValue("getGroupDescription system", getGroupDescription("system"));
      printValue("getGroupDescription bogus user", getGroupDescription("bogus user"));
      printValue("getUserFullName null", getUserFullName(null));
      printValue("getUserFullName root", getUserFullName("root"));
      printValue("getUserFullName bogus user", getUserFullName("bogus user"));
      printValue("getUserIcon null", getUserIcon(null));
      printValue("getUserIcon root", getUserIcon("root"));
      printValue("getUserIcon bogus user", getUserIcon("bogus user"));
      printValue("getUserEmail null", getUserEmail(null));
      printValue("getUserEmail root", getUserEmail("root"));
      printValue("getUserEmail bogus user", getUserEmail("bogus user"));
      printValue("isUserAdministrator(root)", isUserAdministrator("root"));
      printValue("isUserAdministrator(guest)", isUserAdministrator("guest"));
      printValue("isUserAdministrator(otherroot)", isUserAdministrator("otherroot"));
      printValue("isUserAdministrator(inrootgroup)", isUserAdministrator("inrootgroup"));
      printValue("isUserAdministrator(test)", isUserAdministrator("test"));
      System.out.println();
      System.out.print("Hit enter to run tests again...");
      // Blocks until a byte is read from standard input. Each pass calls the lookups again and
      // reloads only if a file changed.
      System.in.read();
    }
  }

  /**
   * Initializes the various hashtables used to contain the data.  This is
   * separated out in order to be able to force a complete reload of the
   * data.
   */
  private static synchronized void initTables() {
	  if (_userToGroups ==null) {
		  _userToGroups = new Hashtable();
	  } else {
		  _userToGroups.clear();
	  }
	  if (_groupToUsers ==null) {
		  _groupToUsers = new Hashtable();
	  } else {
		  _groupToUsers.clear();
	  }
	  if (_gidToGroup ==null) {
		  _gidToGroup = new Hashtable();
	  } else {
		  _gidToGroup.clear();
	  }
	  if (_groupToGid ==null) {
		  _groupToGid = new Hashtable();
	  } else {
		  _groupToGid.clear();
	  }
	  if (_userToUid ==null) {
		  _userToUid = new Hashtable();
	  } else {
		  _userToUid.clear();
	  }
	  if (_userToDescription ==null) {
		  _userToDescription = new Hashtable();
	  } else {
		  _userToDescription.clear();
	  }
	  // Resetting the timestamps means a failed load is retried. Nulling the sorted arrays makes
	  // getUsers and getGroups rebuild them from the new tables.
	  _passwdLastModified = 0;
	  _groupLastModified = 0;
	  _allUsers = null;
	  _allGroups = null;
  }
  /** Used to know when the passwd file was last loaded. */
  private static long _passwdLastModified = 0;
  /** Used to know when the group file was last loaded. */
  private static long _groupLastModified = 0;
  
}
