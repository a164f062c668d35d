/*
 * Starts a phone-number pick from the contacts provider and decodes the result, packing a mode and
 * a small caller tag into one request code. startRequest puts the mode in the high byte and the
 * tag in the low byte. The caller passes the code from onActivityResult on to endRequest, which
 * checks the mode, reads the number and display name of the picked row, and returns them together
 * with the tag.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.fenmeren.shared.database.DBProfile;

public final class XPickContact
{
   /**
    * Example: contact mode with tag 5 gives 0xAA00 | 5 = 0xAA05, so getTag returns 5 and isContact
    * returns true. Tags must stay within 0..255, or they spill into the mode byte.
    */
   private static final int MASK_MODE = 0xFF00;
   private static final int MASK_INDEX = 0x00FF;
   private static final int PICK_CONTACT  = 0xAA00;
   private static final int PICK_PREFIXED = 0xBB00;
   //
   public static final int getTag(final int request_code) { return (request_code & MASK_INDEX); }
   public static final boolean isContact(final int request_code) { return ((request_code & MASK_MODE) == PICK_CONTACT); }
   public static final boolean isPrefixed(final int request_code) { return ((request_code & MASK_MODE) == PICK_PREFIXED); }
   public static final boolean isContactOrPrefixed(final int request_code) { return (isContact(request_code) || isPrefixed(request_code)); }
   public static final void startRequest(final Activity act, final boolean prefix_mode, final int tag)
   {
      if ((act != null))
      {
         final Intent intent_pick_contact = new Intent(Intent.ACTION_GET_CONTENT);
         intent_pick_contact.setType(Phone.CONTENT_ITEM_TYPE);
         act.startActivityForResult(intent_pick_contact, (prefix_mode ? PICK_PREFIXED : PICK_CONTACT) | tag);
      }
   }
   public static class Result
   {
      public final int tag;
      public final String number;
      public final String people;
      public boolean isNull() { return ((number == null) && (people == null)); }
      private Result(final int tag, final String number, final String people)
      {
         this.tag = tag;
         this.number = number;
         this.people = people;
      }
   }
   public static final Result endRequest(final Activity act, final int request_code, final int result_code, final Intent intent, final String prefix)
   {
      Result ret = null;
      if ((act != null) && (intent != null))
      {
         final int tag = getTag(request_code);
         final int mode = request_code & MASK_MODE;
         // A cancelled pick or a request code of another mode skips the query and falls through to
         // an empty Result.
         if (result_code == Activity.RESULT_OK && ((mode == PICK_CONTACT) || (mode == PICK_PREFIXED)))
         {
            // Columns come back in projection order, so index 0 is the number and index 2 is the
            // display name.
            final Cursor cur = act.getContentResolver().query(intent.getData(), new String[] { Phone.NUMBER, Phone.TYPE, Phone.DISPLAY_NAME }, null, null, null);
            if (cur.moveToFirst())
            {
               try
               {
                  final String people = cur.getString(2);
                  // Strips spaces, so "12 34 56" becomes "123456".
                  String number = cur.getString(0).replace(" ", "");
                  // The prefix is added only in prefixed mode, and only when
                  // DBProfile.isValidNumber rejects the number as it stands.
                  if ((mode == PICK_PREFIXED) && !DBProfile.isValidNumber(number) && (prefix != null))
                     number = prefix + number;
                  ret = new Result(tag, number, people);
               }
               finally
               {
                  cur.close();
               }
            }
            else
               cur.close();
         }
         // With a non-null act and intent a Result is always returned, and isNull() tells the
         // caller that nothing was picked; a null act or intent returns null.
         if ((ret == null))
            ret = new Result(tag, null, null);
      }
      return ret;
   }
}
