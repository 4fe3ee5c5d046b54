package com.ixdavan.mmid.MobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.StringTokenizer;

//GNConfig class "keep all setting of application and global imp."
@SuppressWarnings("unchecked")
public class GNConfig implements Cloneable
{
	private Context					context;   
	private HashMap<String,String>	publicProperties 			= new HashMap<String,String>(); //hashmap of public properties
	private HashMap<String,String>	protectedProperties 		= new HashMap<String,String>(); //hashmap of protected properties
	private GNOperationQueue		opQueue;									//reference to operation queue
	/**
	 * Single shared instance created by init(). Later init() calls must pass the same clientId and
	 * context object.
	 */
	private static GNConfig			defaultConfig 				= null;
	/**
	 * Static registration flags are shared by every GNConfig in the process. registerNeeded starts
	 * true and is turned false only by isRegisterNeeded once a cached user id is found.
	 */
	private static boolean 			registerNeeded 				= true;
	private	static boolean			registerResultPending		= false;
	private static boolean			foundCachedUserId 			= false;
	private static boolean			registerInvalidClientIdFailure = false;
	/**
	 * Used at construction and whenever postSetCoverArtSizePreference rejects the value that was
	 * set.
	 */
	private static String 			defaultCoverArtSizePreference = "SMALL,MEDIUM,THUMBNAIL,LARGE,XLARGE";
	static final String 			NET_PREFS_NAME 				= "Ixdavan Network Preferences";  //name of network preferences
	static final String 			WEB_SERVICE_USER_ID_FLAG 	= "Ixdavan Web Service User ID";  //flag for userid
	/**
	 * Maps old lowercase keys to current keys. Both setProperty and getProperty look keys up here
	 * after lowercasing.
	 */
	HashMap<String,String> 			deprecatedProperty			= new HashMap<String, String>(); //hashmap of deprecatedProperty property
	/**
	 * Keys listed here hold boolean values. setProperty replaces an unrecognised value for them
	 * with the value stored here.
	 */
	HashMap<String,String> 			defaultPropertiesValues		= new HashMap<String, String>(); //hashmap of default value of properties 
	/* lowerClassInstance-----------------------------------   
	 * private:
	 * this method construct GNConfig Class.
	 * 
	 * Parameter:
	 * clientId          :  A string clientId 
	 * context           :  A Class object Context 
	 * 
	 */    
	private GNConfig(String clientId, Context context) 
	{
		this.publicProperties.put("clientid", clientId); //set public property clientid
		
		// "userid" must exist as a key so that setProtectedProperty accepts it.
		// getProtectedProperty never returns this stored value; it reads the id from shared
		// preferences instead.
		this.protectedProperties.put("userid",null); // Ensure cached userid is cached
		
		// The deprecated key table must be filled before setProperty or getProperty can map old
		// keys.
		createdepricatedProperty(); 
		this.publicProperties.put("content.lang","eng"); //set content.lang by default
		 
		setdefaultPropertyValues();   //set default values for some deprecated properties.
									  //calling after adding property.
		
		
		this.publicProperties.put("debuglog","/sdcard/ixdavan"); //set debuglog by default
		this.publicProperties.put("debugenabled","0"); //set debugenabled =0 default
		
		// assemble hostname from clientId
		String clientIdShort = getClientIdShortForm(clientId);
		// Example: clientId "1234-ABCD" gives short form "1234" and hostname
		// "c1234.web.cddbp.net". getClientIdShortForm asserts that a dash exists and is not the
		// first character.
		String hostname = String.format("c%s.web.cddbp.net", clientIdShort);
		// Protected keys can only be changed through setProtectedProperty, which requires the key
		// to exist already. Every protected key must therefore be put here.
		this.protectedProperties.put("webservices.hostname", hostname);
		this.protectedProperties.put("webservices.path", "/webapi/xml/1.0/");
		
		this.publicProperties.put("version", "2.5.3.1"); //current version of SDK
		
		this.protectedProperties.put("webservices.httpsenabled", "1");
		
		this.protectedProperties.put("network.compression", "1");
	
		
		// getProperty asserts the key exists, so every readable public key needs an initial entry
		// here.
		this.publicProperties.put("content.coverart.genrecoverart","1");
		this.publicProperties.put("content.coverart","1");
		this.publicProperties.put("content.coverart.sizepreference",defaultCoverArtSizePreference);
		// Stored with a null value. getProperty returns null for it, and getBooleanProperty would
		// fail its null assertion on it.
		this.publicProperties.put("content.link.preferredsource", null);
		this.publicProperties.put("audiochecking","0");
		this.publicProperties.put("content.musicid.querypreference.minfingerprintblockrequired","2");
		this.publicProperties.put("content.contributor.biography","0");
		this.publicProperties.put("content.review","0");
		this.publicProperties.put("content.contributor.images","0");
		this.publicProperties.put("content.tempo","0");
		this.publicProperties.put("content.mood","0");
		this.publicProperties.put("content.origin", "0");
		this.publicProperties.put("content.era","0");
		this.publicProperties.put("content.artisttype","0");
		this.publicProperties.put("content.origin.level","DEFAULT");
		this.publicProperties.put("content.era.level","DEFAULT");
		this.publicProperties.put("content.artisttype.level","DEFAULT");
		this.publicProperties.put("content.mood.level","DEFAULT");
		this.publicProperties.put("content.tempo.level","DEFAULT");
		this.publicProperties.put("content.genre.level","DEFAULT");
		this.publicProperties.put("network.checking","1");
		this.publicProperties.put("content.musicid.querypreference.singlebestmatch","1");
		this.publicProperties.put("content.country","usa");
		this.publicProperties.put("content.albumid.processall","1");
		this.publicProperties.put("content.albumid.querypreference.usetagdata", "1");
		this.publicProperties.put("content.albumid.querypreference.usefingerprint", "1");	
		this.publicProperties.put("content.albumid.querypreference.usegn_id", "1");		

		this.context = context; 							  	
		// Created last, after the context is set; the queue receives this instance.
		this.opQueue = new GNOperationQueue(this); 				// create operation queue object instance
	}
	

	//==========================================================================================
    // Assumption: 
	// All digits represent boolean values
	// All boolena values MUST have fixed value regardless of user passing
	//==========================================================================================    
    private void setdefaultPropertyValues() {
    	// These values must match the boolean defaults put in the constructor, because setProperty
    	// falls back to them.
    	defaultPropertiesValues.put("content.albumid.processall", "1");
    	defaultPropertiesValues.put("content.albumid.querypreference.usefingerprint", "1");
    	defaultPropertiesValues.put("content.albumid.querypreference.usegn_id", "1");
    	defaultPropertiesValues.put("content.albumid.querypreference.usetagdata", "1");
    	defaultPropertiesValues.put("content.artisttype", "0");
    	defaultPropertiesValues.put("content.contributor.biography", "0");
    	defaultPropertiesValues.put("content.contributor.images", "0");
    	defaultPropertiesValues.put("content.coverart", "1");
    	defaultPropertiesValues.put("content.coverart.genrecoverart", "1");
    	defaultPropertiesValues.put("content.era", "0");
    	defaultPropertiesValues.put("content.mood", "0");
    	defaultPropertiesValues.put("content.musicid.querypreference.singlebestmatch", "1");
    	defaultPropertiesValues.put("content.origin", "0");
    	defaultPropertiesValues.put("content.review", "0");
    	defaultPropertiesValues.put("content.tempo", "0");
    	defaultPropertiesValues.put("debugenabled", "0");
    	defaultPropertiesValues.put("audiochecking", "0");
    	defaultPropertiesValues.put("network.checking", "1");    	
	}

    
	/* privateStaticMethod -----------------------------------   
	 * public:
	 * this is public entry point for construction of GNConfig object
	 * 
	 * Parameter:
	 * clientId          :  A string clientId 
	 * context           :  A Class object Context 
	 * 
	 */    
	public static GNConfig init( String clientId, Context context ) 
    {   
		// The context is kept in the static default config for the life of the process, so an
		// Activity reference is refused.
		if(context instanceof Activity)
			throw new RuntimeException("GNConfig.init() should not be invoked with an Activity reference");
		GNAssert.Assert( clientId != null && clientId.length() > 0, "invalid clientId" ); //assert if clientId null or empty
        GNAssert.Assert( context != null, "invalid application" );  //assert if Context null
        // Later calls return the same instance. The clientId must match exactly (case-sensitive),
        // and the context must be the very same object.
        if( defaultConfig != null ){
            
        	if( !defaultConfig.getProperty("clientid").equals(clientId) ) 
        		throw new RuntimeException( "clientId can't change after first invocation of GNConfig.init()");


            if( defaultConfig.getContext() != context ) 
                      throw new RuntimeException( "application reference does not match first invocation of GNConfig.init()" );        
        }
        
        else  defaultConfig = new GNConfig( clientId, context );
        return defaultConfig;
    }

	/* private-----------------------------------   
	 * method name: clone
	 * public method for copy creation (shallow copy) of GNConfig 
	 * (since we use two table: publicProperties and protectedProperties to hold configuration data for GNConfig
	 * and configuration data is prety smaller that efficies of shallow copy is obvious for each GNUser.
	 * 
	 * Parameter:
	 *
	 */
	//==========================================================================================    
    protected Object clone() throws CloneNotSupportedException {
    	// Shallow copy. The copy shares both property maps, the context, the operation queue and
    	// both lookup tables with the source. setProperty and setProtectedProperty replace the map
    	// on their own instance with a copy, so a later change made through one instance does not
    	// appear in the other.
    	GNConfig	copy;
    	copy = (GNConfig)super.clone();
    	copy.publicProperties = this.publicProperties;
    	copy.protectedProperties = this.protectedProperties; 
    	copy.context = this.context;  	
       	copy.opQueue = this.opQueue; 
       	return copy;
    }

	//==========================================================================================
	protected static GNConfig getDefaultConfig()
	{
		// Null until init() has run.
		return defaultConfig;
	}
	
	
	
	//==========================================================================================
	// DEVNOTE: may need to lock HashMap operations; may not be necessary due to
	//          designed deployment
	//==========================================================================================
	/* public-----------------------------------   
	 * method name: setProperty
	 * Configuration data only can be set for public properties from application. 
	 * since publicProperties table is shared by all GNConfig objects, this method always clones
	 * the table if a set operation is performed.This allows the developer to create separate GNConfig 
	 * objects with different settings..
	 * 
	 * Parameter:
	 * key          :  A string key of property
	 * value           :  A string value of property
	 */    
	public void setProperty(String key,String value) 
	{
		// Keys are case-insensitive. They are lowercased, and deprecated names are then mapped to
		// current ones, e.g. "Lang" becomes "content.lang". originalKey keeps the caller's
		// spelling for the error message.
		String originalKey = key;
		key = key.toLowerCase();

		if(deprecatedProperty.containsKey(key)) //if deprecated property table contains key of property
		{
		key=getNewKeyFromDeprecatedTable(key);  //get new key from deprecated property table from given the name of deprecated property
		}
		
		GNAssert.Assert( key != null && key.length() > 0, "key is null" );
		GNAssert.Assert( !key.equals("clientid"), "can't set clientId" ); //client Id can't be set
		GNAssert.Assert( !key.equals("version"), "can't set version" );// version can't be set
		GNAssert.Assert( publicProperties.containsKey(key), "Property \"" + originalKey + "\" is not supported by this version of GNConfig" );
		
		// Copy the map before writing. Instances made by clone() share the old map, so they do not
		// see this change.
		publicProperties = (HashMap<String,String>) publicProperties.clone(); //Creates and returns a copy of this map.	
		// For the boolean keys in defaultPropertiesValues, only "1", "0", "true", "True", "false"
		// and "False" are stored as given. Any other value, such as "yes", is replaced by that
		// key's default. The value must not be null for these keys, because equals() is called on
		// it.
		if(defaultPropertiesValues.containsKey(key))
		{
			if(value.equals("1")||value.equals("true")||value.equals("True"))
			{
				publicProperties.put(key,value);
			}
			
			else if(value.equals("0")||value.equals("false")||value.equals("False"))
			{
				publicProperties.put(key,value);
			}
		
			else
			{
				value	=	defaultPropertiesValues.get(key);
				publicProperties.put(key,value);
				
			}
			
		}
		
		else
		{
			publicProperties.put(key,value);
		}
		
		if( key.equals("debugenabled") ) //verify key and if true then set string debug
			postSetDebugLogEnabled();	
		
		// A newly set cover art size list is validated and normalised, possibly back to the
		// default.
		if( key.equals("content.coverart.sizepreference") )
			postSetCoverArtSizePreference();    
	}

	
    //==========================================================================================
	// Any property string must exist as an element in the table. Getting a property
	// who's key does not exist in the table is a MUSTFIX runtime exception.
	//==========================================================================================
	/* public-----------------------------------   
	 * method name: getProperty
	 * return the value of configuration property and check for some error ,
	 * caught by the assert
	 * 
	 * Parameter:
	 * key          :  A string key of property
	 * 
	 */    
	public String getProperty(String key) 
	{
		// Same key normalisation as setProperty. An unknown key fails the assertion rather than
		// returning null.
		key=key.toLowerCase();
		
		if(deprecatedProperty.containsKey(key))
		{
		key=getNewKeyFromDeprecatedTable(key);
		}

		GNAssert.Assert( key != null && key.length() > 0, "key is null" );	//key must be there	
		GNAssert.Assert( publicProperties.containsKey(key), "table does not contain key \"" + key + "\"" );	//check for key is present in the publicProperties
	
		return publicProperties.get(key); //retuning value 
	}
	
	
	//==========================================================================================
	// Gets a boolean property value for a key. Only "1", "true" or "True" give true;
	// any other value gives false.
	//==========================================================================================
	
	
	/* public-----------------------------------   
	 * method name: getBooleanProperty
	 * return a boolean  the value of configuration property
	 * some error caught by assert
	 * 
	 * Parameter:
	 * key          :  A string key of  
	 */
	

	public boolean getBooleanProperty(String key) {
		
	String	propertyValue = getProperty(key); //get property for key in string type
		
		GNAssert.Assert( propertyValue != null, "property is null" );  //propertyValue not null exception
		
		boolean	returnValue = false;									//return string boolean
		
		// Any value other than the six accepted spellings gives false, e.g. "yes" gives false. A
		// null value fails the assertion.
		if( propertyValue.equals("1") ||propertyValue.equals("true") || propertyValue.equals("True") ) //if property value =1,true or True
			returnValue = true;
		
		else if( propertyValue.equals("0") ||propertyValue.equals("false") || propertyValue.equals("False") ) //if property value =0,false or False
			returnValue = false;

		return returnValue;
	}	
	
	
	
	//==========================================================================================
	// Gets a boolean property value for a protected key key. Value must be string "1" or "0". Values
	// of any other type is a runtime exception. With no public getter, this needs to be package
	// visible.
	//==========================================================================================

	/* public-----------------------------------   
	 * method name: getProtectedBooleanProperty
	 * return a boolean  the value of Protected Configuration property , which is set "1" or "0" only 
	 * some error caught by assert
	 * 
	 * Parameter:
	 * key          :  A string key of  
	 */
	

	boolean getProtectedBooleanProperty(String key) {
		
		String	propertyValue = getProtectedProperty(key.toLowerCase()); //get protected property for key in string type

		GNAssert.Assert( propertyValue != null, "property is null" );  //propertyValueis not null exception
		
		
		// Unlike getBooleanProperty, an unrecognised value throws a RuntimeException instead of
		// giving false.
		if( propertyValue.equals("1") ||propertyValue.equals("true") || propertyValue.equals("True") ) //if property value =1,true or True
			return true;
		
		else if( propertyValue.equals("0") ||propertyValue.equals("false") || propertyValue.equals("False") ) //if property value =0,false or False
			return false;
		
		else
		throw new RuntimeException( "getBooleanProperty can not be used to get non-Boolean property " + key +". Use getProperty instead." );
	}
	

	
	//==========================================================================================
	// Gets property from protectedProperties table. Protected property table is for internal
	// use only. The "userid" key is read from the phone preferences.
	//==========================================================================================
	
	/* public-----------------------------------   
	 * method name: getProtectedProperty
	 * return a String  the value of  Protected Configuration property, only from protectedProperties hashmap
	 * some error caught by assert
	 * 
	 * Parameter:
	 * key          :  A string key of  
	 */
	//==========================================================================================    
	
	String getProtectedProperty(String key) 
	{
		key=key.toLowerCase();
		
		GNAssert.Assert( key != null && key.length() > 0, "key is null" ); //key must be(length greater than zero)
		
		// "userid" is always read from shared preferences, never from the table, and is null if
		// never stored. Other keys missing from the table return null without any assertion.
		if( key.equals("userid"))
			return getUserId();
		
		return(protectedProperties.get(key));  //return value of key 
	}
	
	
	
    //==========================================================================================
	// Sets property in protectedProperties table. Protected property table is for internal
	// use only. Keys for public properties wouldn't be found in the table. And key that is 
	// not found is a runtime exception because is indicates a mispelled key.
	//==========================================================================================
	
	/* public-----------------------------------   
	 * method name: setProtectedProperty
	 * Set configuration data for protected properties from application.
	 * used for internal operations.
	 * some error caught by assert
	 * 
	 * Parameter:
	 * key          :  A string key of property.
	 * value		:  A string value of property.
	 */
	
	//==========================================================================================    
	void setProtectedProperty(String key,String value) 
	{
		String originalKey = key;
		key=key.toLowerCase();
		
		GNAssert.Assert( key != null && key.length() > 0, "key is null" );  //key must be
		// Only keys created in the constructor can be set. The map is copied before writing, as in
		// setProperty. Setting "userid" here changes only the table, which getProtectedProperty
		// does not read for that key.
		GNAssert.Assert( protectedProperties.containsKey(key), "table does not contain key \"" + originalKey + "\"" ); //hashmap contains key
		
		protectedProperties = (HashMap<String,String>) protectedProperties.clone(); //Creates and returns a copy of this map.	
		protectedProperties.put(key,value); //put protected property for key
	}

	
	
	
	
	//==========================================================================================
	// The short form of a clientId starts at the begining of the string and ends with
	// the first instace of a dash "-". Short clientId are used to build webservice URIs
	//==========================================================================================
	
	/* public-----------------------------------   
	 * method name: getClientIdShortForm
	 * return the short form of clientId (begin at the starting of string and end with the first instance of  a dash("-").
	 * caught some error while passing 
	 * 
	 * Parameter:
	 * clientId          :  A string clientId. 
	 * 
	 */
	
//==========================================================================================    
	String getClientIdShortForm(String clientId) 
	{
		int indexOfDash = clientId.indexOf('-');
		
		// The short form is everything before the first dash, e.g. "1234-ABCD" gives "1234". A
		// leading dash is refused because StringTokenizer skips empty tokens and would return the
		// text after it.
		GNAssert.Assert( indexOfDash != -1 && indexOfDash != 0, "invalid clientId" );
			
		StringTokenizer st = new StringTokenizer( clientId, "-" );
		String clientIdShortForm = st.nextToken();
			
		GNAssert.Assert( clientIdShortForm != null, "no short client id" );
		
	    return clientIdShortForm;
	}	
	
	
	//==========================================================================================
		
	/* public-----------------------------------   
	 * method name: getContext
	 * return instance of class Context Object.
	 * 
	 * Parameter:
	 * void.
	 * 
	 */
	Context getContext() {
		return this.context;
	}

	
	//=========================================================================================
	// The get service gets the PERSISTENT UserId (UID) from Phone preference. Returns
	// null if no UID found.
	//==========================================================================================
	/* public-----------------------------------   
	 * method name: getUserId
	 * this method get Ixdavan persistent user Id(UID) from Phone Preferences.
	 * returns:
	 * null if no UID found. 
	 */
	 String getUserId() {


		// The id lives in the private preferences file NET_PREFS_NAME under
		// WEB_SERVICE_USER_ID_FLAG, so it survives restarts.
		SharedPreferences prefs = context.getSharedPreferences(NET_PREFS_NAME, 
				Context.MODE_PRIVATE);
		return prefs.getString(WEB_SERVICE_USER_ID_FLAG, null);
	}
	
	
	//==========================================================================================
	// The set service sets the PERSISTENT UserId in the phone preferences.
	// Returns Void. This method MUST be synchronized.
	//==========================================================================================

		 
	/* public-----------------------------------   
	 * method name: setUserId
	 * this method set Ixdavan persistent user Id(UID) in Phone Preferences. in synchronize mode.
	 * which is permanently store in Ixdavan Network PREFERENCE.
	 * 
	 * Parameter:
	 * userId          :  A string userId .
	 * 
	 */
	 
//========================================================================================== 
	 
	 synchronized void setUserId(String userId) {

		// The empty string is refused, and null throws on length(). commit() writes synchronously.
		// The lock is on this instance, and each clone is a separate monitor.
		GNAssert.Assert(userId.length() > 0, "userId is the empty string");

	    SharedPreferences prefs = context.getSharedPreferences(NET_PREFS_NAME, Context.MODE_PRIVATE);	    									
	    SharedPreferences.Editor editor = prefs.edit();	  //objects that change preferences
	    editor.putString(WEB_SERVICE_USER_ID_FLAG, userId); //Set a String value in the preferences editor, to be written back once commit() or apply() are called
	    editor.commit();  // commit() writes its prefs out to persistent storage.
	}	 
	
	
	//==========================================================================================
	// Platform specific connection state. This MUST execute as fast as possible. Jobs should
	// call this query before doing anything involving networking and should not be executed
	// when the network is not connected. If this function returns false, then job should
	// be unqueued without any network requests.
	//==========================================================================================	

	
	/* public-----------------------------------   
	 * method name: isNetworkConnected
	 * A job should  check current network state and unqueued itself if not connected
	 * 
	 * Returns:	true or false	
	 */	
	boolean isNetworkConnected() {
       	
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		// No active network means not connected. Otherwise the network must be both connected and
		// available.
		if (networkInfo == null)
			return false;
		
	    return networkInfo.isConnected() && networkInfo.isAvailable();
	}	

	
	//==========================================================================================
	// The first time isRegisterNeeded is called in an application session, the function will
	// check for UserId and return true if not found. All subsequent calls in an application
	// session will return the same value.
	//==========================================================================================
	
	/* public-----------------------------------   
	 * method name: isRegisterNeeded
	 * this function is remain same in all the subsequent calls in an application
	 * session will return the same value.
	 * 
	 * Returns:	true or false
	 */
	boolean isRegisterNeeded()
	{
		// Registering will not suceed if clientId was rejected
		if( registerInvalidClientIdFailure || registerResultPending )
			return false;
		
		// Check for userId once if not already found
		if( !foundCachedUserId && getUserId() != null ) {
        	// Once a cached user id is found, registration stays unneeded for the rest of the
        	// process, and preferences are not read again. Until then, preferences are read on
        	// every call.
        	registerNeeded = false;
        	foundCachedUserId = true;
        }
		
		// True only while no user id has been found and no registration is pending or rejected.
		return registerNeeded;
	}	
	
	
	boolean	 isRegisterInvalidClientIdFailure()
	{
		return registerInvalidClientIdFailure;
	}
	
	/**
	 * Static flag. Once true, isRegisterNeeded returns false for every instance.
	 */
	void setRegisterInvalidClientIdFailure( boolean register )
	{
		registerInvalidClientIdFailure = register;
	}
	
	
	
/* public-----------------------------------   
 * method name: isRegisterResultPending
 * Can be set to true to prevent multiple threads from attempting a register
 * should be set to true while registering for new userId. reset when finished(marked false)
 * 
 * Returns true or false
 */	
	boolean isRegisterResultPending() 
	{
		return registerResultPending;
	}
	
	/**
	 * Static flag. While true, isRegisterNeeded returns false; the caller resets it to false when
	 * registration ends.
	 */
	void setRegisterResultPending( boolean pending )
	{
		registerResultPending = pending;
	}
	
	//==========================================================================================	
	// It should be okay that there's an external reference to opQueue.
	//==========================================================================================
	/* public-----------------------------------   
	 * method name: getOpQueue
	 *it should be okay that there's an external reference to opQueue.	
	 *return Instance of GNOperationQueue 
	 */		
	GNOperationQueue getOpQueue()
	{
		// Every clone shares this same queue.
		return this.opQueue;
	}
	
	
	/* private-----------------------------------   
	 * method name: postSetDebugLogEnabled
	 * Method is called when client sets GNConfig debugEnabled property.
	 * caught some error while passing 
	 */	
	
	//==========================================================================================	
	
	void postSetDebugLogEnabled()
	{
		
		// Only the default config may change debug logging; calling this on a clone throws.
		if( this != defaultConfig )
			throw new RuntimeException( "can't set debugLogEnabled property on non-default GNConfig" );
		
		else if( !getBooleanProperty("debugEnabled") )  //if debugging is disabled, delete the existing log and recorded audio files
		{
			// Deletes the files named from the debuglog path, e.g. "/sdcard/ixdavan/debug.log"
			// and "/sdcard/ixdavan/recorded.pcm". The result of delete() is ignored.
			String debugLogPath=getProperty("debugLog")+"/debug.log";
		
			File fileToCheck= new File(debugLogPath);
			
			if(fileToCheck.exists())
				fileToCheck.delete();
			
			String audioPath=getProperty("debugLog")+"/recorded.pcm";
			
			File audiofile=new File(audioPath);
			
			if(audiofile.exists())
				audiofile.delete();

		}

	}


	//==========================================================================================
	// Cover art size preference must be a GNUtil constant string or comma seperated list
	// of values. If the preference string is empty or contains no valid values, it
	// will be reset to a default. If any invalid values are present, the value will be reset to
	// default.
	//==========================================================================================
	
	/* private-----------------------------------   
	 * method name: postSetCoverArtSizePreference
	 * Cover art size preference must be a GNUtil constant string or comma seperated list
	 * of values. If the preference string is empty or contains no valid values, it
	 * will be reset to a default. If any invalid values are present, the value will be reset to
	 * default.
	 * caught some error while passing 
	 */	
	
	void postSetCoverArtSizePreference() 
	{
		// Tokens are split on commas, trimmed, and matched case-sensitively. Examples: " MEDIUM
		// ,LARGE" becomes "MEDIUM,LARGE". "MEDIUM,huge" falls back to the default list. An empty
		// string has no tokens and also falls back to the default.
		boolean useDefault=true;
		boolean invalidFound=false;
		int validCount=0;
		
		StringBuilder sb = new StringBuilder();

		String sizePreference = getProperty("content.coverart.sizepreference");		

		StringTokenizer st = new StringTokenizer (sizePreference,",") ;

		String token;
		
		while (st.hasMoreTokens())
		{
			token = st.nextToken();

			token = token.trim();
			
			if (token.equals("LARGE" ) || 

					token.equals("XLARGE" ) ||

					token.equals("SMALL" ) ||

					token.equals("MEDIUM" ) ||
					
					token.equals("THUMBNAIL")) 
			{
				validCount++;
				sb.append(token);									

				sb.append(',');
			}
			else
				invalidFound=true;
			
		}
		if(validCount>0)
		{
			// Drops the trailing comma appended after the last valid token.
			sb.setLength(sb.length()-1);
			// One invalid token throws away all the valid ones and the default list is used
			// instead.
			useDefault=invalidFound;
		}

		if (useDefault)		
			this.publicProperties.put("content.coverart.sizepreference",defaultCoverArtSizePreference);
		else		
			this.publicProperties.put("content.coverart.sizepreference",sb.toString());		
	}
	
	
	//==========================================================================================
	// This table is to support lookups from deprecated keys to current keys.
	//==========================================================================================
	
	/* private-----------------------------------   
	 * method name: createdepricatedProperty
	 * the part of upward and downward compatibility, if user hav set property and now we made 
	 * its key deprecated then  get the key from dpcatedProperty and set key value in its place
	 */	
	
	void createdepricatedProperty()
	{
		// Old keys are stored in lowercase because lookups lowercase first. Each target must be a
		// key created in the constructor. Two old keys map to audiochecking.
		deprecatedProperty.put("lang","content.lang");
		deprecatedProperty.put("isgenrecoverartenabled","content.coverart.genrecoverart");
		deprecatedProperty.put("webservices.coverartsizepreference","content.coverart.sizepreference");
		deprecatedProperty.put("preferredlinksource","content.link.preferredsource");
		deprecatedProperty.put("webservices.isinlinecoverartenabled","content.coverart");
		deprecatedProperty.put("noisedetectionoverridden","audiochecking");
		deprecatedProperty.put("silencedetectionoverridden","audiochecking");
		deprecatedProperty.put("requiredfingerprintblock","content.musicid.querypreference.minfingerprintblockrequired");
		deprecatedProperty.put("webservices.issinglebestmatchpreferred","content.musicid.querypreference.singlebestmatch");
		deprecatedProperty.put("country","content.country");		
	}
	
	/* private-----------------------------------   
	 * method name: getNewKeyFromDeprecatedTable
	 * it will get the key from deprecated property table.
	 */	
	
	String getNewKeyFromDeprecatedTable(String key)
	{
		// Returns null for unlisted keys; callers check containsKey first.
		return deprecatedProperty.get(key);
	}
	
	
	
	/* private-----------------------------------   
	 * method name: appendToDebugLog
	 * 
	 * Thread-safe mechanism for writing multi-threaded code.
	 * Provide the data to write in a string as a parameter.
	 * 
	 */	
	
	synchronized void appendToDebugLog(String data) //synchronized for thread safe//
	{
		// A null message is ignored. Nothing is written unless debugenabled is true.
		if( data == null )//if message on the log file is null.
			return;
		
		
		if( !getBooleanProperty("debugEnabled") )//if debugEnabled is set to zero. do nothing
			return;

			String debugLogPath=getProperty("debugLog")+"/debug.log";//getProperty tells the current status of debuglog path property in config
		
			File logFile = new File(debugLogPath);
			
			try
			{
				File dir=logFile.getParentFile();
				// mkdir() creates only the last directory level. If its parent is missing, the
				// file is not written, but the message still goes to logcat.
				if(!dir.exists()) //create the log directory if it is missing
					dir.mkdir();
				
				// Ensures each entry ends with exactly one trailing newline. An empty message
				// throws here and is reported as "Can't write to log file."
				if( data.charAt(data.length()-1) != '\n' ) //check for new line character
				{
					StringBuilder	builder = new StringBuilder( data.length() + 1 );
					builder.append(data);
					builder.append('\n');
					data = builder.toString();
				}
				if(dir.exists())
				{
					boolean	success = GNUtil.appendUTF8( debugLogPath, data ); //writing in file
					GNAssert.Assert( success, "append to log failed" );
				}
				Log.d("Ixdavan MobileSDK",data);
			}
			catch( Exception error )
			{
				Log.d("Ixdavan MobileSDK","Can't write to log file.");          
			}	
	}
}
