/*
 * Shows one editable row for each entry of a device's tag definition and writes what the user
 * types into a per-row map of DBTag objects. onCreate uses the two UID extras to find the device
 * and tag in the static ProfileListActivity.GLOBAL registry. It takes the row map from the static
 * ProfileActivity.selected_tags, so edits land in objects that ProfileActivity also holds. Each
 * row has its own LabelTextWatcher, which creates, renames or removes the DBTag at that row's
 * index as the text changes.
 */
package com.fenmeren.shared.main;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBTag;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Tag;

/**
 * 
 * @brief Специфичная активность интерфейса для работы со страничкой редактирования дополнительной информации
 *
 */
public final class TagActivity extends AbsActivity
{
   public static final String ARG_DEVICEUID = "device-uid";
   public static final String ARG_TAGUID = "tag-uid";
   //
   private String deviceUid;
   private String tagUid;
   private Device device;
   private Tag tag;
   /**
    * Maps row index to DBTag for this tag UID, taken from ProfileActivity.selected_tags; it is
    * null when that map is null or has no entry for the UID, and then typed text is not recorded
    * anywhere.
    */
   private ProfileActivity.TagSparse tag_sparse;

   /**
    * @brief Обработчик события создания окна
    */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_tag);
      deviceUid = getIntent().getStringExtra(TagActivity.ARG_DEVICEUID);
      tagUid = getIntent().getStringExtra(TagActivity.ARG_TAGUID);
      // Either lookup can fail and leave tag null; then no rows are built and the title is left as
      // it is.
      if ((ProfileListActivity.GLOBAL != null))
      {
         device = ProfileListActivity.GLOBAL.devices().get(deviceUid);
         if ((device != null))
            tag = device.tags(true).get(tagUid);
      }
      if ((ProfileActivity.selected_tags != null))
         tag_sparse = ProfileActivity.selected_tags.get(tagUid);
      LinearLayout tags_layout_container = (LinearLayout) findViewById(R.id.tag_linear_layout_container);
      if ((tag != null))
         for (int i = 0; i < tag.count(); i++)
         {
            final String image = tag.image().toString(i);
            final String label = tag.label().toString(i);
            final String value = tag.value().toString(i);
            final LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.tag_row, null);
            final EditText edit = (EditText) ll.findViewById(R.id.tag_textfield);
            // The watcher is attached before the pre-fill below, so the setText there fires
            // afterTextChanged, which writes the trimmed name back into the same DBTag.
            edit.addTextChangedListener(new LabelTextWatcher(i, value));
            edit.setRawInputType(16529);
            Utils.setImage((ImageView) ll.findViewById(R.id.tag_image), image);
            ((TextView) ll.findViewById(R.id.tag_label)).setText(label);
            if ((tag_sparse != null))
            {
               // Stored entries are keyed by row position i, not by the row's value.
               DBTag db_tag = tag_sparse.get(i);
               if ((db_tag != null))
                  edit.setText(db_tag.getName());
            }
            tags_layout_container.addView(ll);
         }
   }

   /**
    * @brief Обработчик события создания опций окна
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // The title view and the right button are looked up only after this custom bar is installed.
      setActionBarCustom(R.layout.text_title_bar);
      if ((tag != null))
      {
         final TextView text = (TextView) findViewById(R.id.title);
         text.setText(tag.text().toString());
      }
      findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Hides the soft keyboard before finishing, so it does not stay open over the previous
            // screen.
            final InputMethodManager imm = (InputMethodManager) TagActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            final View focus = TagActivity.this.getCurrentFocus();
            if ((focus != null))
               imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            finish();
            // Uses the same slide animation as onBackPressed, so both ways out look alike.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
         }
      });
      return true;
   }

   /**
    * @brief Обработчик события нажатия аппаратной кнопки "Назад"
    */
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
   }

   /**
    * @brief Отслеживание ввода имени для отдельной строки дополнительной информации
    */
   private final class LabelTextWatcher implements TextWatcher
   {
      /**
       * Row position, used as the key into tag_sparse.
       */
      private final int index;
      /**
       * Tag value for this row; it is only stored when this watcher creates a new DBTag.
       */
      private final String value;

      /**
       * @brief Конструктор объекта подсматривателя дополнительной информации
       * @param index
       * @param value
       */
      public LabelTextWatcher(int index, String value)
      {
         this.index = index;
         this.value = value;
      }

      /**
       * @brief Обработчик события изменения текста
       * @param s
       * @param start
       * @param count
       * @param after
       */
      @Override
      public final void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      /**
       * @brief Обработчик события следующей итерации изменения текста
       * @param s
       * @param start
       * @param before
       * @param count
       */
      @Override
      public final void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      /**
       * @brief Обработчик события окончания изменения текста
       * @param e
       */
      @Override
      public final void afterTextChanged(Editable e)
      {
         // Without a row map, input is shown on screen but dropped.
         if ((tag_sparse != null))
         {
            // Whitespace-only input counts as empty: "  " trims to "" and removes this row's
            // entry.
            final String s = e.toString().trim();
            if ((s.length() > 0))
            {
               DBTag db_tag = tag_sparse.get(index);
               if ((db_tag == null))
               {
                  // The first non-blank text for a row creates its entry from the typed name, this
                  // tag's UID and the row's value.
                  db_tag = new DBTag(s, tagUid, value, 0);
                  tag_sparse.append(index, db_tag);
               }
               else
                  db_tag.setName(s);
            }
            else
               tag_sparse.remove(index);
         }
      }
   }
}
