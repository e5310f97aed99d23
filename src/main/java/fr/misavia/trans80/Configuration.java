/*
 * Holds the server endpoints the app fetches its files from and posts to, in a pre-production set
 * and a production set. Only the production set is exposed through public constants, alongside two
 * settings that can be changed at run time.
 */
package fr.misavia.trans80;

public class Configuration {
	
	/**
	 * Pre-production endpoints. They are private, and nothing in this class reads them.
	 */
	private static final String PREPROD_EULA_URL = "http://preprod.transit-portal.example/trans80_file/eula";
	private static final String PREPROD_PERIODS_URL = "http://preprod.transit-portal.example/trans80_file/periode";
	private static final String PREPROD_CONTACTS_URL = "http://preprod.transit-portal.example/trans80_file/contacts";
	private static final String PREPROD_BLACKLIST_URL = "http://preprod.transit-portal.example/trans80_file/blacklist";
	private static final String PREPROD_TIMESTAMP_URL = "http://preprod.transit-portal.example/trans80_file/timestamp";
	private static final String PREPROD_DB_URL = "http://preprod.transit-portal.example/trans80_file/data-android";
	private static final String PREPROD_REGISTER_URL = "http://preprod.transit-portal.example/trans80_data/push_notifications";
	private static final String PREPROD_ADD_URL = "http://preprod.transit-portal.example/trans80_url";
	private static final String PREPROD_ADD_IMAGE_URL = "http://preprod.transit-portal.example/trans80_image";
	
	/**
	 * Production endpoints use the same paths as the pre-production set on another host, so the
	 * two lists must be kept in step.
	 */
	private static final String PROD_EULA_URL = "http://www.transit-portal.example/trans80_file/eula";
	private static final String PROD_PERIODS_URL = "http://www.transit-portal.example/trans80_file/periode";
	private static final String PROD_CONTACTS_URL = "http://www.transit-portal.example/trans80_file/contacts";
	private static final String PROD_BLACKLIST_URL = "http://www.transit-portal.example/trans80_file/blacklist";
	private static final String PROD_TIMESTAMP_URL = "http://www.transit-portal.example/trans80_file/timestamp";
	private static final String PROD_DB_URL = "http://www.transit-portal.example/trans80_file/data-android";
	private static final String PROD_REGISTER_URL = "http://www.transit-portal.example/trans80_data/push_notifications";
	private static final String PROD_ADD_URL = "http://www.transit-portal.example/trans80_url";
	private static final String PROD_ADD_IMAGE_URL = "http://www.transit-portal.example/trans80_image";
	
	/**
	 * The rest of the app reads these public names, so pointing them at the PREPROD constants
	 * switches every endpoint at once. As constant strings they are inlined into the code that
	 * uses them, so a change takes effect only after that code is rebuilt.
	 */
	public static final String EULA_URL = PROD_EULA_URL;
	public static final String PERIODS_URL = PROD_PERIODS_URL;
	public static final String CONTACTS_URL = PROD_CONTACTS_URL;
	public static final String BLACKLIST_URL = PROD_BLACKLIST_URL;
	public static final String TIMESTAMP_URL = PROD_TIMESTAMP_URL;
	public static final String DB_URL = PROD_DB_URL;
	public static final String REGISTER_URL = PROD_REGISTER_URL;
	public static final String ADD_URL = PROD_ADD_URL;
	public static final String ADD_IMAGE_URL = PROD_ADD_IMAGE_URL;
	
	/**
	 * Unlike the fields above, these two are not final, so any class can change them at run time.
	 */
	public static boolean AUTOMATED_UPDATE = true;
	/**
	 * Stored as text in year.month.day hour:minute form.
	 */
	public static String APPLICATION_DATA_DATE = "2014.02.02 12:00";
}
