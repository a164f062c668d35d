/*
 * Builds the rows of a dialog list that pairs each entry of a tag definition with the stored DBTag
 * whose value matches it, and draws each row as an image, a name and a label. gen walks the tag's
 * entries in order and asks extractTag for a match. Matches are taken out of a private copy of the
 * stored list, so each DBTag is used at most once and the caller's list keeps all its items.
 */
package com.fenmeren.shared.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBTag;
import com.fenmeren.shared.definitions.Tag;

import java.util.ArrayList;

public class TagRowDialogAdapter extends ArrayAdapter<TagRowDialogAdapter.Row>
{
   public static final class Row
   {
      public final String image;
      public final String label;
      public final String dbtag;
      public Row(final String image, final String label, final DBTag db_tag)
      {
         this.image = image;
         this.label = label;
         // Keeps only the stored name; a null DBTag leaves dbtag null and the row without a name.
         this.dbtag = (db_tag != null) ? db_tag.getName() : null;
      }
      @Override
      public String toString()
      {
         // Gives "label = name", only "label" when there is no name, or only "name" when the label
         // is null.
         final StringBuilder sb = new StringBuilder();
         if ((label != null)) sb.append(label);
         if ((dbtag != null) && !dbtag.isEmpty())
         {
            if ((sb.length() > 0)) sb.append(" = ");
            sb.append(dbtag);
         }
         return sb.toString();
      }
   }
   private static final DBTag extractTag(final ArrayList<DBTag> db_tags, final String value)
   {
      if ((db_tags != null) && (value != null))
         for (int i = 0; (i < db_tags.size()); i++)
         {
            final DBTag db_tag = db_tags.get(i);
            if ((db_tag != null) && value.equals(db_tag.getValue()))
               return db_tags.remove(i);
         }
      return null;
   }
   private static final Row[] gen(final Tag tag, final ArrayList<DBTag> db_tags_in)
   {
      // Copies the list so that extractTag's removals never touch the caller's list; a null list
      // stays null and every row gets no name.
      final ArrayList<DBTag> temp = (db_tags_in == null) ? null : new ArrayList<DBTag>(db_tags_in);
      final ArrayList<Row> ret = new ArrayList<Row>();
      if ((tag != null))
      {
         for (int i = 0; (i < tag.count()); i++)            
         {
            final String image = tag.image().toString(i);
            final String label = tag.label().toString(i);
            final String value = tag.value().toString(i);
            final DBTag db_tag = extractTag(temp, value);
            final Row row = new Row(image, label, db_tag);
            ret.add(row);
         }
      }
      return ret.toArray(new Row[0]);
   }
   //
   public TagRowDialogAdapter(Context context, final Tag tag, final ArrayList<DBTag> db_tags)
   {
      super(context, R.layout.tag_row_dialog, gen(tag, db_tags));
   }
   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // Reuses the recycled view when given one, since every position uses the same layout.
      final View ret = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.tag_row_dialog, null);
      final ImageView w_image = (ImageView) ret.findViewById(R.id.tag_dialog_image);
      final TextView w_name_label = (TextView) ret.findViewById(R.id.tag_dialog_name);
      final TextView w_value_label = (TextView) ret.findViewById(R.id.tag_dialog_value);
      final Row row = getItem(position);
      if ((row != null))
      {
         // Passing true hides the image view when no drawable has that name.
         Utils.setImage(w_image, row.image, true);
         if ((w_name_label != null)) w_name_label.setText((row.dbtag == null) ? "" : row.dbtag);
         if ((w_value_label != null)) w_value_label.setText((row.label == null) ? "" : row.label);
      }
      return ret;
   }
}
