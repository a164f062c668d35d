/*
 * Serializes saved profiles, with their tags and favorites, to an XML document and rebuilds them
 * from one. Import first parses the whole document into in-memory Record objects. It then deletes
 * every saved profile and stores each record, saving the profile before its tags and favorites so
 * they can take its new id. Export walks the profiles the handler returns, optionally filtered by
 * id, and writes each one's fields, tag list and favorite list. For tags it looks up the profile's
 * device to add a position and image, and the version number lets import upgrade older files.
 */
package com.fenmeren.shared.database;

import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Global;
import com.fenmeren.shared.definitions.Tag;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public final class DatabaseDumper {
    /**
     * Written on the root of every export; import compares the file's version with the older
     * constants below to decide which upgrades to apply.
     */
    private static final int VER_CURRENT = 3;

    // Older file versions, kept for backward compatibility on import

    private static final int VER_NOACCESSCODE = 1;
    private static final int VER_NOISCUSTOM = 2;

    private static final String XML_ENCODING = "UTF-8";
    private static final String XML_ROOT = "configuration";
    private static final String XML_ROOT_VERSION = "version";

    private static final String XML_PROFILE = "profile";
    private static final String XML_PROFILE_NAME = "name";
    private static final String XML_PROFILE_SIM = "sim";
    private static final String XML_PROFILE_DEVICE = "device";
    private static final String XML_PROFILE_CODE = "code";
    private static final String XML_PROFILE_DATE = "created";
    private static final String XML_PROFILE_ORDER = "order";
    private static final String XML_PROFILE_PREFIX = "prefix";

    private static final String XML_TAG_LIST = "tags";
    private static final String XML_TAG = "tag";
    private static final String XML_TAG_NAME = "name";
    private static final String XML_TAG_VALUE = "value";
    private static final String XML_TAG_IMAGE = "image";
    private static final String XML_TAG_CATEGORY = "category";
    private static final String XML_TAG_ORDER = "order";

    private static final String XML_FAVORITE_LIST = "favorites";
    private static final String XML_FAVORITE = "favorite";
    private static final String XML_FAVORITE_NAME = "name";
    private static final String XML_FAVORITE_IMAGE = "image";
    private static final String XML_FAVORITE_COMMAND = "command";
    private static final String XML_FAVORITE_DATE = "created";
    private static final String XML_FAVORITE_ORDER = "order";
    private static final String XML_FAVORITE_CUSTOM = "isCustom";

    /**
     * Holds one parsed profile and its children until the whole document has been read, so nothing
     * touches the database during parsing.
     */
    private static final class Record {
        public final DBProfile profile = new DBProfile();
        private final List<DBTag> tags = new ArrayList<DBTag>();
        private final List<DBFavorite> favorites = new ArrayList<DBFavorite>();

        public Record() {
        }

        /**
         * Creates an empty tag, appends it to this record and returns it so the parser can fill it
         * as child elements arrive; list order is the order stored later.
         */
        public final DBTag addTag() {
        	DBTag ret = new DBTag();
        	tags.add(ret);
        	return ret;
        }

        public final DBFavorite addFavorite() {
        	DBFavorite ret = new DBFavorite();
        	favorites.add(ret);
        	return ret;
        }

        public final void storeIntoDatabase(DatabaseHandler db) {
        	profile.setDb_handler(db);

        	// The profile must be saved first because its returned id links every tag and favorite
        	// below; the id is narrowed to int before being set on each child.
        	long profile_id = profile.SaveProfile();

        	for(DBTag tag : tags) {
        		tag.setId_profile((int)profile_id);
        		tag.setDb_handler(db);

        		tag.SaveTag();
        	}

        	for(DBFavorite favorite : favorites) {
        		favorite.setId_profile((int)profile_id);
        		favorite.setDb_handler(db);

        		favorite.SaveFavorite();
        	}
        }
    }

    public static final void importFromXML(DatabaseHandler dh, InputStream in) throws Exception {
    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    	XmlPullParser xml = factory.newPullParser();

    	// A null encoding lets the parser detect it from the XML declaration or byte order mark.
    	xml.setInput(in, null);

    	importFromXML(dh, xml);
    }

    public static final void importFromXML(DatabaseHandler dh, Reader in) throws Exception {
    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    	XmlPullParser xml = factory.newPullParser();

    	xml.setInput(in);

    	importFromXML(dh, xml);
    }

    public static final void importFromXML(DatabaseHandler dh, XmlPullParser xml) throws Exception {
    	if(dh == null || xml == null) {
    		throw new NullPointerException("Wrong arguments.");
    	}

        // Stays 0 when the root carries no version attribute, which counts as older than every
        // known version, so both legacy upgrades below apply.
        int version = 0;

        // Every profile is read before anything is stored, so a file that fails to parse leaves
        // the saved profiles as they were.
        List<Record> records = new ArrayList<Record>();

    	// Read document root tag
    	xml.nextTag();

    	xml.require(XmlPullParser.START_TAG, null, XML_ROOT);

    	// Read parameters on root tag
    	for(int i=0; i < xml.getAttributeCount(); i++) {
    		String attributeName = xml.getAttributeName(i);

    		if(XML_ROOT_VERSION.equals(attributeName)) {
    		    // A non-numeric value also yields 0 through getIntAttrib, triggering the same
    		    // upgrades as a missing one.
    		    version = getIntAttrib(xml, i);
    		}
    	}

    	// Read profiles (while the profile is available inside the XML...)
    	while(xml.nextTag() != XmlPullParser.END_TAG) {
    		Record record = new Record();
    		DBProfile profile;

    		xml.require(XmlPullParser.START_TAG, null, XML_PROFILE);

    		profile = record.profile;

    		for(int i=0; i < xml.getAttributeCount(); i++) {
        		String attributeName = xml.getAttributeName(i);

        		if(XML_PROFILE_ORDER.equals(attributeName)) {
        			profile.setPosition(getIntAttrib(xml, i));
        		}

        		if(XML_PROFILE_DATE.equals(attributeName)) {
        			profile.setTimestamp(getDateAttrib(xml, i));
        		}
        	}

    		// Read values inside profile tag
    		while(xml.nextTag() != XmlPullParser.END_TAG) {
    			// Each known child is read with nextText, which consumes its text and leaves the
    			// parser on the child's end tag, so the next nextTag moves to the following
    			// sibling.
    			String tag_name = xml.getName();

    			if(XML_PROFILE_NAME.equals(tag_name)) {
        			profile.setName(xml.nextText());
        			continue;
    			}

    			if(XML_PROFILE_SIM.equals(tag_name)) {
        			profile.setSim_number(xml.nextText());
        			continue;
    			}

    			if(XML_PROFILE_CODE.equals(tag_name)) {
        			profile.setAccess_code(xml.nextText());
        			continue;
    			}

    			if(XML_PROFILE_DEVICE.equals(tag_name)) {
        			profile.setDevice(xml.nextText());
        			continue;
    			}

    			if(XML_PROFILE_PREFIX.equals(tag_name)) {
        			profile.setPrefix(xml.nextText());
        			continue;
    			}

				// Read tag list
				if(XML_TAG_LIST.equals(tag_name)) {
					while(xml.nextTag() != XmlPullParser.END_TAG) {
						DBTag tag;

						xml.require(XmlPullParser.START_TAG, null, XML_TAG);

						// Tag attributes, including the order written on export, are not read
						// back.
						tag = record.addTag();

						while(xml.nextTag() != XmlPullParser.END_TAG) {
							tag_name = xml.getName();

							if(XML_TAG_NAME.equals(tag_name)) {
								tag.setName(xml.nextText());
								continue;
							}

							if(XML_TAG_IMAGE.equals(tag_name)) {
								// Ignored
								xml.nextText();
								continue;
							}

							if(XML_TAG_CATEGORY.equals(tag_name)) {
								tag.setCategory(xml.nextText());
								continue;
							}

							if(XML_TAG_VALUE.equals(tag_name)) {
								tag.setValue(xml.nextText());
								continue;
							}
						}

						xml.require(XmlPullParser.END_TAG, null, XML_TAG);
					}

					xml.require(XmlPullParser.END_TAG, null, XML_TAG_LIST);
					continue;
				}

				// Read favorites list
				if(XML_FAVORITE_LIST.equals(tag_name)) {
					while(xml.nextTag() != XmlPullParser.END_TAG) {
						DBFavorite favorite;
	                    // Records whether isCustom was present, so the image-name fallback below
	                    // runs only when the attribute is missing.
	                    boolean custom_found = false;

						xml.require(XmlPullParser.START_TAG, null, XML_FAVORITE);

						favorite = record.addFavorite();

						for(int i=0; i < xml.getAttributeCount(); i++) {
			        		String attributeName = xml.getAttributeName(i);

			        		if(XML_FAVORITE_ORDER.equals(attributeName)) {
			        			favorite.setPosition(getIntAttrib(xml, i));
			        		}

			        		if(XML_FAVORITE_DATE.equals(attributeName)) {
			        			favorite.setTimestamp(getDateAttrib(xml, i));
			        		}

			        		if(XML_FAVORITE_CUSTOM.equals(attributeName)) {
			        			favorite.setIsCustom(getBoolAttrib(xml, i));
	                            custom_found = true;
			        		}
			        	}

						while(xml.nextTag() != XmlPullParser.END_TAG) {
							tag_name = xml.getName();

							if(XML_FAVORITE_NAME.equals(tag_name)) {
								favorite.setName(xml.nextText());
								continue;
							}

							if(XML_FAVORITE_IMAGE.equals(tag_name)) {
								favorite.setCompatibleImage_name(xml.nextText());
								continue;
							}

							if(XML_FAVORITE_COMMAND.equals(tag_name)) {
								String command = xml.nextText();

								// Files without access code support: add access code to favorite command string
								if(version <= VER_NOACCESSCODE && !command.startsWith("{code}")) {
									command = "{code}" + command;
								}

								favorite.setCommand_string(command);
								continue;
							}
						}

	                    // Files without custom flag: derive it from the image name
	                    if (version <= VER_NOISCUSTOM && !custom_found) {
	                        // Example: a version 2 file without isCustom takes the flag from
	                        // oldIsCustom on the image name; a version 3 file without it keeps
	                        // whatever value the new favorite already has.
	                        favorite.setIsCustom(DBFavorite.oldIsCustom(favorite.getImage_name()));
	                    }

						xml.require(XmlPullParser.END_TAG, null, XML_FAVORITE);
					}

					xml.require(XmlPullParser.END_TAG, null, XML_FAVORITE_LIST);
				}
    		}

    		xml.require(XmlPullParser.END_TAG, null, XML_PROFILE);

    		records.add(record);
    	}

    	xml.require(XmlPullParser.END_TAG, null, XML_ROOT);

    	// Delete all profiles, then store the ones read
    	dh.deleteAllSavedProfiles();
    	for(Record record : records) {
    		record.storeIntoDatabase(dh);
    	}
    }

    public static final void exportToXML(DatabaseHandler dh, Global global, int [] profile_ids, OutputStream out) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlSerializer xml = factory.newSerializer();

        xml.setOutput(out, XML_ENCODING);

        exportToXML(dh, global, profile_ids, xml);
    }

    public static final void exportToXML(DatabaseHandler dh, Global global, int [] profile_ids, Writer out) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlSerializer xml = factory.newSerializer();

        xml.setOutput(out);

        exportToXML(dh, global, profile_ids, xml);
    }

    public static final void exportToXML(DatabaseHandler dh, Global global, int [] profile_ids, XmlSerializer xml) throws Exception {
    	if(dh == null || global == null || xml == null) {
    		throw new NullPointerException("Wrong arguments.");
    	}

    	// Write XML contents
    	xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    	xml.startDocument(XML_ENCODING, true);

    	// XML files root tag
        xml.startTag(null, XML_ROOT);
    	// Always the current version, so re-importing an export skips both legacy upgrades.
    	xml.attribute(null, XML_ROOT_VERSION, Integer.toString(VER_CURRENT));

        // Get all existing profiles
    	List<DBProfile> profiles = dh.getAllProfiles();

    	for (DBProfile profile : profiles) {
    		// A null id array exports every profile; an empty array exports none.
    		if(profile_ids != null && !contains(profile_ids, profile.getId())) {
    			continue;
    		}

    		// Profile root tag
    		xml.startTag(null, XML_PROFILE);
    		xml.attribute(null, XML_PROFILE_ORDER, Integer.toString(profile.getPosition()));
    		// Stored as milliseconds since the epoch, the same form getDateAttrib parses back.
    		xml.attribute(null, XML_PROFILE_DATE, Long.toString(profile.getTimestamp().getTime()));

    		// Properties inside profile tag
            WriteTag(xml, XML_PROFILE_NAME, profile.getName());
            WriteTag(xml, XML_PROFILE_SIM, profile.getSim_number());
            WriteTag(xml, XML_PROFILE_CODE, profile.getAccess_code());
            WriteTag(xml, XML_PROFILE_DEVICE, profile.getDevice());
            WriteTag(xml, XML_PROFILE_PREFIX, profile.getPrefix());

            // Get current device
            Device device = global.devices().get(profile.getDevice());

            // Tags elements
            List<DBTag> tags = dh.getAllTags(profile.getId());

            xml.startTag(null, XML_TAG_LIST);

            for (DBTag tag : tags) {
            	Tag xml_tag = (device == null ? null : device.tags().get(tag.getCategory()));
            	int index = (xml_tag != null ? xml_tag.indexOf(tag.getValue()) : -1);

            	xml.startTag(null, XML_TAG);

            	// Order is one-based: a value at index 2 in its category is written as 3, and a
            	// value not found (index -1) as 0.
            	xml.attribute(null, XML_TAG_ORDER, Integer.toString(index + 1));

            	WriteTag(xml, XML_TAG_NAME, tag.getName());
            	WriteTag(xml, XML_TAG_IMAGE, xml_tag == null ? "" : xml_tag.image().toString(index));
            	WriteTag(xml, XML_TAG_CATEGORY, tag.getCategory());
            	WriteTag(xml, XML_TAG_VALUE, tag.getValue());

            	xml.endTag(null, XML_TAG);
            }

            xml.endTag(null, XML_TAG_LIST);

            // Favorites elements
            List<DBFavorite> favorites = dh.getAllFavorites(profile.getId());

            xml.startTag(null, XML_FAVORITE_LIST);

            for(DBFavorite favorite : favorites) {
            	xml.startTag(null, XML_FAVORITE);

            	// Written on every favorite, so importing an export never needs the image-name
            	// fallback.
            	xml.attribute(null, XML_FAVORITE_CUSTOM, (favorite.getIsCustom() ? "true" : "false"));
                xml.attribute(null, XML_FAVORITE_ORDER, Integer.toString(favorite.getPosition()));
            	xml.attribute(null, XML_FAVORITE_DATE, Long.toString(favorite.getTimestamp().getTime()));

            	WriteTag(xml, XML_FAVORITE_NAME, favorite.getName());
            	WriteTag(xml, XML_FAVORITE_IMAGE, favorite.getCompatibleImage_name());
            	WriteTag(xml, XML_FAVORITE_COMMAND, favorite.getCommand_string());

            	xml.endTag(null, XML_FAVORITE);
            }

            xml.endTag(null, XML_FAVORITE_LIST);

            // End profile root tag
            xml.endTag(null, XML_PROFILE);
		}

    	// End XML files root tag
    	xml.endTag(null, XML_ROOT);
    	xml.endDocument();
    }

    /**
     * Returns true only for "true" in any letter case; any other value or failure yields false.
     */
    private static final boolean getBoolAttrib(XmlPullParser xml, int index) {
    	boolean result = false;

		try { result = "true".equalsIgnoreCase(xml.getAttributeValue(index)); } catch(Throwable e) { }

		return result;
    }

    /**
     * Any failure, such as a non-numeric value, yields 0 instead of aborting the import.
     */
    private static final int getIntAttrib(XmlPullParser xml, int index) {
    	int result = 0;

		try { result = Integer.parseInt(xml.getAttributeValue(index)); } catch(Throwable e) { }

		return result;
    }

    /**
     * Expects epoch milliseconds as written on export; a malformed value yields null.
     */
    private static final Date getDateAttrib(XmlPullParser xml, int index) {
    	Date date = null;

		try { date = new Date(Long.parseLong(xml.getAttributeValue(index))); } catch(Throwable e) { }

		return date;
    }

    /**
     * A null value still writes an empty element, which nextText reads back as an empty string on
     * import.
     */
    private static final void WriteTag(XmlSerializer xml, String tag, String value) throws Exception {
    	xml.startTag(null, tag);

    	if(value != null) {
    		xml.text(value);
    	}

    	xml.endTag(null, tag);
    }

    /**
     * Linear scan that stops at the first match; an empty array returns false.
     */
    private final static boolean contains(int [] array, int value) {
    	boolean found = false;

    	for(int element : array) {
    		if(element == value) {
    			found = true;
    			break;
    		}
    	}

    	return found;
    }
}
