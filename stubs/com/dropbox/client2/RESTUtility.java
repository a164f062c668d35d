// Stand-in for the Dropbox v1 SDK: reads back the date strings that DropboxAPI.Entry.modified holds.
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RESTUtility {
    static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /** Returns null when the text is null or not in the "Sat, 21 Aug 2010 22:31:20 +0000" form. */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
