/*
 * Stores profiles, their favorites and their tags in an SQLite database whose file name comes from
 * the app name resource. The helper creates the three tables on first open, migrates older schema
 * versions step by step in onUpgrade, and turns on foreign-key enforcement each time the database
 * opens. The list and lookup methods each open the writable database, map every cursor row into a
 * DBProfile, DBFavorite or DBTag by column position, and close the database before returning.
 * Column order in the CREATE statements and in the ALTER TABLE additions must therefore stay
 * aligned with those indices.
 */
package com.fenmeren.shared.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.fenmeren.shared.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	public static final String TABLE_PROFILE = "Profile";
	public static final String PROFILE_ID = "id";
	public static final String PROFILE_NAME = "name";
	public static final String PROFILE_SIM = "sim";
	public static final String PROFILE_ACCESS_CODE = "accessCode";
	public static final String PROFILE_DEVICE = "device";
	public static final String PROFILE_POSITION = "position";
	public static final String PROFILE_TIMESTAMP = "timestamp";
	public static final String PROFILE_PREFIX = "prefix";
	
	public static final String TABLE_FAVORITE = "Favorite";
	public static final String FAVORITE_ID = "id";
	public static final String FAVORITE_NAME = "name";
	public static final String FAVORITE_IMAGE_NAME = "image_name";
	public static final String FAVORITE_COMMAND_STRING = "command_string";
	public static final String FAVORITE_POSITION = "position";
	public static final String FAVORITE_TIMESTAMP = "timestamp";
	public static final String FAVORITE_ID_PROFILE = "id_profile";
	public static final String FAVORITE_ISCUSTOM = "isCustom";
	
	public static final String TABLE_TAG = "Tag";
	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_CATEGORY = "category";
	public static final String TAG_VALUE = "value";
	public static final String TAG_ID_PROFILE = "id_profile";
	
	/**
	 * Column order here fixes the cursor indices the readers use: id 0, name 1, sim 2, access code
	 * 3, device 4, position 5, timestamp 6, prefix 7. A database upgraded from version 1 gets
	 * prefix appended by ALTER TABLE, which puts it at the same index 7.
	 */
	private static final String CREATE_PROFILE_TABLE = "CREATE TABLE " + TABLE_PROFILE + "(" + 
			PROFILE_ID + " INTEGER," +
		    PROFILE_NAME + " VARCHAR(255)," + 
		    PROFILE_SIM + " VARCHAR(255)," + 
		    PROFILE_ACCESS_CODE + " VARCHAR(255)," + 
		    PROFILE_DEVICE + " VARCHAR(255)," + 
		    PROFILE_POSITION + " INTEGER(16)," + 
		    PROFILE_TIMESTAMP + " DATETIME," +
		    PROFILE_PREFIX + " VARCHAR(10)," +
		    " PRIMARY KEY (" + PROFILE_ID + ")" +
			")";
	
	/**
	 * Indices are id 0, id_profile 1, name 2, image_name 3, command_string 4, position 5,
	 * timestamp 6, isCustom 7. The version 4 migration appends isCustom last, so index 7 also
	 * holds on upgraded databases.
	 */
	private static final String CREATE_FAVORITE_TABLE = "CREATE TABLE " + TABLE_FAVORITE + "(" + 
			FAVORITE_ID + " INTEGER," +
		    FAVORITE_ID_PROFILE + " INTEGER," + 
		    FAVORITE_NAME + " VARCHAR(255)," + 
		    FAVORITE_IMAGE_NAME + " VARCHAR(255)," + 
		    FAVORITE_COMMAND_STRING + " VARCHAR(255)," + 
		    FAVORITE_POSITION + " INTEGER," + 
		    FAVORITE_TIMESTAMP + " DATETIME," +
		    FAVORITE_ISCUSTOM + " INTEGER," +
		    " PRIMARY KEY (" + FAVORITE_ID + ")," +
		    " FOREIGN KEY (" + FAVORITE_ID_PROFILE + ") REFERENCES " + TABLE_PROFILE + " (" + PROFILE_ID + ")" +
			")";
	
	/**
	 * Also run during the version 3 migration to rebuild Tag with its foreign key; indices are id
	 * 0, id_profile 1, name 2, category 3, value 4.
	 */
	private static final String CREATE_TAG_TABLE = "CREATE TABLE " + TABLE_TAG + "(" + 
			TAG_ID + " INTEGER," +
		    TAG_ID_PROFILE + " INTEGER," + 
		    TAG_NAME + " VARCHAR(255)," + 
		    TAG_CATEGORY + " VARCHAR(255)," + 
		    TAG_VALUE + " VARCHAR(255)," + 
		    " PRIMARY KEY (" + TAG_ID + ")," +
		    " FOREIGN KEY (" + TAG_ID_PROFILE + ") REFERENCES " + TABLE_PROFILE + " (" + PROFILE_ID + ")" +
			")";
	
    // Database Version
    private static final int DATABASE_VERSION = 4;
    // Suffix appended to the app name to build the database name
    private static final String DATABASE_BASE = "_DB.db";
    /**
     * Static, so every instance shares it; each constructor call overwrites it with the app's
     * files directory.
     */
    private static String DATABASE_PATH = null;
	
    public DatabaseHandler(Context context) {
        // getDATABASE_NAME is static so that it can run inside the super call, before the instance
        // exists.
        super(context, getDATABASE_NAME(context), null, DATABASE_VERSION);
        setDATABASE_PATH(context.getFilesDir().toString());
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(CREATE_PROFILE_TABLE);
    	db.execSQL(CREATE_FAVORITE_TABLE);
    	db.execSQL(CREATE_TAG_TABLE);
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);
    	// setForeignKeyConstraintsEnabled exists only from API 16, so on older devices the FOREIGN
    	// KEY clauses are not enforced.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    		db.setForeignKeyConstraintsEnabled(true);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
    	// Each block runs when the stored version falls within its range, so a jump such as 1 to 4
    	// applies every block in order. This block maps each old category name, English or
    	// Italian, to its new key by array index; for example, index 1 turns both 'Wireless
    	// inputs' and 'Ingressi radio' into 'C_RADIO'.
    	if(oldVersion == 1 && newVersion >=  2){
    		// Renaming the old English/Italian tag categories to the new category keys
			final String tag_category_where="(" +TAG_CATEGORY+"=?" + ") OR (" +TAG_CATEGORY+"=?" + ")";
    		
    		String[] tag_category_where_args_wire = {OLD_CATEGORY_ENG[0], OLD_CATEGORY_ITA[0]};
        	ContentValues tag_values_wire = new ContentValues();
        	tag_values_wire.put(TAG_CATEGORY,NEW_CATEGORY_STR[0]);
        	
        	db.update(TABLE_TAG, tag_values_wire, 
        			tag_category_where, tag_category_where_args_wire);
        	
    		String[] tag_category_where_args_radio = {OLD_CATEGORY_ENG[1], OLD_CATEGORY_ITA[1]};
        	ContentValues tag_values_radio = new ContentValues();
        	tag_values_radio.put(TAG_CATEGORY,NEW_CATEGORY_STR[1]);
        	
        	db.update(TABLE_TAG, tag_values_radio, 
        			tag_category_where, 		tag_category_where_args_radio);
        	
    		String[] tag_category_where_args_activations = {OLD_CATEGORY_ENG[2], OLD_CATEGORY_ITA[2]};
        	ContentValues tag_values_activations = new ContentValues();
        	tag_values_activations.put(TAG_CATEGORY,NEW_CATEGORY_STR[2]);
        	
        	db.update(TABLE_TAG, tag_values_activations, 
        			tag_category_where, tag_category_where_args_activations);
        	
    		String[] tag_category_where_args_loads = {OLD_CATEGORY_ENG[3], OLD_CATEGORY_ITA[3]};
        	ContentValues tag_values_loads = new ContentValues();
        	tag_values_loads.put(TAG_CATEGORY,NEW_CATEGORY_STR[3]);
        	
        	db.update(TABLE_TAG, tag_values_loads, 
        			tag_category_where, 		tag_category_where_args_loads);
    	}
    	if(oldVersion == 1 && newVersion >=  2){
    	// Adds prefix as the last Profile column so getAllProfiles reads it at index 7; existing
    	// rows get NULL.
    	db.execSQL("ALTER TABLE " + TABLE_PROFILE + " ADD COLUMN " + PROFILE_PREFIX + " VARCHAR(10)");
    	}
    	if(oldVersion <= 2 && newVersion >=  3){
    		// Removes two tables that the current schema does not define.
    		String drop_query_parameter = "DROP TABLE IF EXISTS Parameter";
    		String drop_query_command = "DROP TABLE IF EXISTS Command";
    		db.execSQL(drop_query_parameter);
    		db.execSQL(drop_query_command);
    	}
    	if(oldVersion <= 2 && newVersion >=  3){
    	    // Prepends the literal text {code} to every stored command string, so 'ABC' becomes
    	    // '{code}ABC'. A NULL command string stays NULL, because SQLite concatenation with
    	    // NULL yields NULL.
    	    String update_query = "UPDATE " + TABLE_FAVORITE + " SET " + FAVORITE_COMMAND_STRING + " = '{code}' || " + FAVORITE_COMMAND_STRING;
    	    db.execSQL(update_query);
    	}
    	if(oldVersion <= 2 && newVersion >=  3){
    		
    		// The rename, recreate, copy and drop run in one transaction. If any step throws,
    		// endTransaction runs without setTransactionSuccessful and rolls back, which leaves
    		// the old Tag table in place instead of half rebuilt.
    		db.beginTransaction();
    		try{
	    	    db.execSQL("ALTER TABLE " + TABLE_TAG + " RENAME TO temp");
	    		db.execSQL(CREATE_TAG_TABLE);  // Create table with foreign key
	    		// NULL in the id slot lets SQLite assign fresh keys. The other four columns are
	    		// copied by name, in the new table's column order.
	    		String insertColumns = String.format("NULL, %s, %s, %s, %s",TAG_ID_PROFILE,TAG_NAME,TAG_CATEGORY,TAG_VALUE);
	    		// Rows whose name is NULL, empty or only spaces are not copied; for example, a tag
	    		// named '  ' trims to '' and is dropped.
	    		String whereNotNull = "(trim(ifnull(" + TAG_NAME + ", '')) != '')";
	    	    db.execSQL("INSERT INTO " + TABLE_TAG + " SELECT " + insertColumns + " FROM temp WHERE " + whereNotNull);
	    	    db.execSQL("DROP TABLE temp");
	    	    db.setTransactionSuccessful();
    		}finally{
    			db.endTransaction();
    		}
    	}
    	
    	if(oldVersion <= 3 && newVersion >= 4){
    		db.execSQL("ALTER TABLE " + TABLE_FAVORITE + " ADD COLUMN " + FAVORITE_ISCUSTOM + " INTEGER");
    		// Marks a favorite as custom when its image name, compared in lower case, is one of
    		// three values. For example, 'User_Command' gives 1, while any other image name, or
    		// NULL, falls to ELSE and gives 0.
    		db.execSQL("UPDATE " + TABLE_FAVORITE + " SET " + FAVORITE_ISCUSTOM + " = CASE LOWER(" + FAVORITE_IMAGE_NAME + ") WHEN 'user_command' THEN 1 " +
    				"WHEN '28_star' THEN 1 " + 
    				"WHEN '28-star.png' THEN 1 " +
    				"ELSE 0 END");
    	}
    }
    
    /**
     * The three arrays are aligned by index (wire, radio, activations, loads), and the version 1
     * migration depends on that order.
     */
    private static final String[] OLD_CATEGORY_ENG = {"Wire inputs", "Wireless inputs", "Activations", "Loads"};
    private static final String[] OLD_CATEGORY_ITA = {"Ingressi filari", "Ingressi radio", "Attivazioni", "Carichi"};
    private static final String[] NEW_CATEGORY_STR = {"C_WIRE", "C_RADIO", "C_ACTIVATIONS", "C_LOADS"};
    
    /**
	 * 
	 * @return all the profiles
	 */
	public ArrayList<DBProfile> getAllProfiles() {
	    ArrayList<DBProfile> profileList = new ArrayList<DBProfile>();
	    // Select All Query
	    String selectQuery = "SELECT * FROM " + TABLE_PROFILE + " ORDER BY " + PROFILE_POSITION + ", " + PROFILE_TIMESTAMP;
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
        		DBProfile profile = new DBProfile();

	        	profile.setId(cursor.getInt(0));
	        	profile.setName(cursor.getString(1));
	        	profile.setSim_number(cursor.getString(2));
	        	profile.setAccess_code(cursor.getString(3));
	        	profile.setDevice(cursor.getString(4));
	        	profile.setPosition(cursor.getInt(5));
	        	// Prefix is read from index 7 before the timestamp at index 6; the indices follow
	        	// table column order, not the order of these calls.
	        	profile.setPrefix(cursor.getString(7));
	        	String date_from_db = cursor.getString(6);
	        	// Timestamps are parsed with the layout that Date.toString produces, using an
	        	// English locale so day and month names match whatever the device locale is.
	        	String date_format = "EEE MMM dd HH:mm:ss z yyyy";
	        	SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.ENGLISH);
	        	// If the text does not parse, the current time from new Date() is kept as the
	        	// timestamp.
	        	Date converted_date = new Date();
				try {
					converted_date = sdf.parse(date_from_db);
				} catch (ParseException e) {
					e.printStackTrace();
				}
	        	
	        	profile.setTimestamp(converted_date);
	            // Adding profile to list
	        	profileList.add(profile);
	        } while (cursor.moveToNext());
	    }
	    // return profile list
	    cursor.close();
	    // The database is closed after each read, so the next call reopens it through
	    // getWritableDatabase.
	    db.close();
	    return profileList;
	}
	
	public List<DBFavorite> getAllFavorites() {
		return getAllFavorites(null);
	}
	
	/**
	 * 
	 * @return the favorites of all the profile or of the specified profile if profile_id != null
	 */
	public List<DBFavorite> getAllFavorites(Integer profile_id) {
		List<DBFavorite> favoriteList = new ArrayList<DBFavorite>();
		String selectQuery = "SELECT * FROM " + TABLE_FAVORITE;
		String where_args[] = null;
		// With a profile id, the id is bound as a ? argument; with null, the favorites of every
		// profile are returned.
		if (profile_id != null) {
			selectQuery += " WHERE " + FAVORITE_ID_PROFILE + "=?";
			where_args = new String[] { profile_id.toString() };
		}
		selectQuery += " ORDER BY " + FAVORITE_POSITION + ", " + FAVORITE_TIMESTAMP;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, where_args);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				DBFavorite favorite = new DBFavorite();
				favorite.setId(cursor.getInt(0));
				favorite.setId_profile(cursor.getInt(1));
				favorite.setName(cursor.getString(2));
				favorite.setImage_name(cursor.getString(3));
				favorite.setCommand_string(cursor.getString(4));
				favorite.setPosition(cursor.getInt(5));
				// isCustom is true only when the stored integer is above 0.
				favorite.setIsCustom(cursor.getInt(7) > 0);

				String date_from_db = cursor.getString(6);
				String date_format = "EEE MMM dd HH:mm:ss z yyyy";
	        	SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.ENGLISH);
	        	Date converted_date = new Date();
				try {
					converted_date = sdf.parse(date_from_db);
				} catch (ParseException e) {
					e.printStackTrace();
				}
	        	
				favorite.setTimestamp(converted_date);
				// Adding favorite to list
				favoriteList.add(favorite);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return favoriteList;
	}
	
	public List<DBTag> getAllTags() {
		return getAllTags(null);
	}
	
	/**
	 * 
	 * @return the tags of all the profile or of the specified profile if profile_id != null
	 */
	public List<DBTag> getAllTags(Integer profile_id) {
		List<DBTag> tagList = new ArrayList<DBTag>();
		String selectQuery = "SELECT * FROM " + TABLE_TAG;
		String where_args[] = null;
		// With a profile id, tags with a NULL or empty name are skipped and the results are
		// ordered by category. With null, the query returns every tag with no filter and no ORDER
		// BY.
		if (profile_id != null){
			selectQuery += " WHERE " + TAG_ID_PROFILE + "=? AND ifnull(" + TAG_NAME + ",'') != ''";
			selectQuery+= " ORDER BY " + TAG_CATEGORY;
			where_args = new String[] { profile_id.toString() };
			
		}
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, where_args);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				DBTag tag = new DBTag();
				tag.setId(cursor.getInt(0));
				tag.setId_profile(cursor.getInt(1));
				tag.setName(cursor.getString(2));
				tag.setCategory(cursor.getString(3));
				tag.setValue(cursor.getString(4));
				// Adding tag to list
				tagList.add(tag);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return tagList;
	}
	
	public DBFavorite getFavoriteById(int favorite_id) {
		
		// This empty DBFavorite, not null, is returned when no row has the given id.
		DBFavorite favorite = new DBFavorite();
		String selectQuery = "SELECT * FROM " + TABLE_FAVORITE + " WHERE " + FAVORITE_ID + " = " + favorite_id;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// reading the first matching row, if any
		if (cursor.moveToFirst()) {
        	favorite.setId(cursor.getInt(0));
        	favorite.setId_profile(cursor.getInt(1));
        	favorite.setName(cursor.getString(2));
        	favorite.setImage_name(cursor.getString(3));
        	favorite.setCommand_string(cursor.getString(4));
        	favorite.setPosition(cursor.getInt(5));
        	
        	favorite.setIsCustom(cursor.getInt(7) > 0);
        	
        	String date_from_db = cursor.getString(6);
        	String date_format = "EEE MMM dd HH:mm:ss z yyyy";
        	SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.ENGLISH);
        	Date converted_date = new Date();
			try {
				converted_date = sdf.parse(date_from_db);
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	
        	favorite.setTimestamp(converted_date);
        }
		
		cursor.close();
		db.close();
		return favorite;
	}
	
	/**
	 * Deletes every record of the favorite, tag and profile tables.
	 */
    public void deleteAllSavedProfiles(){
    	// Favorites and tags are deleted before profiles. With foreign keys enabled in onOpen,
    	// deleting a profile that child rows still reference would fail.
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.delete(TABLE_FAVORITE, null, null);
    	db.delete(TABLE_TAG, null, null);
    	db.delete(TABLE_PROFILE, null, null);
    	db.close();
    }
    
    /**
     * Counts the number of the profiles.
     * @return the number of the profiles
     */
    public long countProfiles(){
    	// Counts through DatabaseUtils on the writable database and, unlike the list readers,
    	// leaves the database open.
    	return DatabaseUtils.queryNumEntries(this.getWritableDatabase(), TABLE_PROFILE);
    }
	
	/**
	 * Returns the files directory recorded by the latest constructor call, or null if no
	 * DatabaseHandler has been built yet.
	 */
	public static String getDATABASE_PATH() {
		return DATABASE_PATH;
	}
	public static void setDATABASE_PATH(String databasePath) {
		DATABASE_PATH = databasePath;
	}
	/**
	 * For example, an app_name of 'Demo' gives 'Demo_DB.db'.
	 */
	public static String getDATABASE_NAME(Context context) {
		return context.getResources().getString(R.string.app_name) + DATABASE_BASE;
	}
	public static int getDATABASE_VERSION() {
		return DATABASE_VERSION;
	}
	/**
	 * These instance getters return the table and column name constants, so callers can build
	 * queries against the same names.
	 */
	public String getTABLE_PROFILE() {
		return TABLE_PROFILE;
	}
	public String getPROFILE_ID() {
		return PROFILE_ID;
	}
	public String getPROFILE_NAME() {
		return PROFILE_NAME;
	}
	public String getPROFILE_SIM() {
		return PROFILE_SIM;
	}
	public String getPROFILE_ACCESS_CODE() {
		return PROFILE_ACCESS_CODE;
	}
	public String getPROFILE_DEVICE() {
		return PROFILE_DEVICE;
	}
	public String getPROFILE_POSITION() {
		return PROFILE_POSITION;
	}
	public String getPROFILE_TIMESTAMP() {
		return PROFILE_TIMESTAMP;
	}
	public String getPROFILE_PREFIX() {
		return PROFILE_PREFIX;
	}
	public String getTABLE_FAVORITE() {
		return TABLE_FAVORITE;
	}
	public String getFAVORITE_ID() {
		return FAVORITE_ID;
	}
	public String getFAVORITE_NAME() {
		return FAVORITE_NAME;
	}
	public String getFAVORITE_IMAGE_NAME() {
		return FAVORITE_IMAGE_NAME;
	}
	public String getFAVORITE_COMMAND_STRING() {
		return FAVORITE_COMMAND_STRING;
	}
	public String getFAVORITE_POSITION() {
		return FAVORITE_POSITION;
	}
	public String getFAVORITE_TIMESTAMP() {
		return FAVORITE_TIMESTAMP;
	}
	public String getFAVORITE_ID_PROFILE() {
		return FAVORITE_ID_PROFILE;
	}
	public String getTABLE_TAG() {
		return TABLE_TAG;
	}
	public String getTAG_ID() {
		return TAG_ID;
	}
	public String getTAG_NAME() {
		return TAG_NAME;
	}
	public String getTAG_CATEGORY() {
		return TAG_CATEGORY;
	}
	public String getTAG_VALUE() {
		return TAG_VALUE;
	}
	public String getTAG_ID_PROFILE() {
		return TAG_ID_PROFILE;
	}
	
}
