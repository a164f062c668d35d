/*
 * Hosts a tabbed file browser with one action-bar tab per ManagerType, in load mode, save mode or
 * a mode with neither. launchActivity passes the mode and a fresh UUID. onCreate opens a Handler
 * for that UUID, which each tab fragment also receives, and onPause closes it only when the
 * activity is finishing. Each TabListener creates or reattaches a fragment tagged with its type's
 * name, and onBackPressed uses that name to find the current fragment. The selected tab is kept in
 * the instance state across recreation and in preferences across launches.
 */
package com.fenmeren.shared.main.file_stuff;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.main.AbsActivity;

import java.lang.reflect.Method;
import java.util.UUID;

public final class ActivityFileBrowser extends AbsActivity implements View.OnClickListener
{
   /**
    * Intent and bundle keys; LAST_TAB_NO is also the preferences key for the remembered tab.
    */
   private static final String LAUNCH_MODE = "launch_mode";
   private static final String LAST_TAB_NO = "last_tab_no";
   private static final String RANDOM_UUID = "random_uuid";
   /**
    * Request codes for the load and save launches, so the caller can tell which one returned.
    */
   public static final int LOAD_SETTINGS = 256;
   public static final int SAVE_SETTINGS = 512;
   //
   private Boolean mode;
   private Handler handler;
   /**
    * Key of the shared Handler, also passed to every tab fragment.
    */
   private UUID uuid;
   private TextView button_ko;
   private TextView button_ok;
   //
   public static final void launchActivity(final Activity context, final Boolean launch_mode)
   {
      try
      {
         final Intent intent = new Intent(context, ActivityFileBrowser.class);
         intent.putExtra(ActivityFileBrowser.RANDOM_UUID, UUID.randomUUID().toString());
         // A null mode starts the activity without asking for a result, so neither request code is
         // used.
         if ((launch_mode != null))
         {
            final boolean mode = launch_mode.booleanValue();
            intent.putExtra(ActivityFileBrowser.LAUNCH_MODE, mode);
            context.startActivityForResult(intent, mode ? LOAD_SETTINGS : SAVE_SETTINGS);
         }
         else
            context.startActivity(intent);
      }
      catch (Throwable e)
      {
      }
   }
   //
   @Override
   protected final void onCreate(Bundle savedInstanceState)
   {
      {
         final Intent caller = getIntent();
         if ((caller != null))
         {
            // Read before super.onCreate, so mode and uuid are set for everything that follows;
            // without a RANDOM_UUID extra, uuid stays null.
            if (caller.hasExtra(LAUNCH_MODE))
               mode = caller.getBooleanExtra(LAUNCH_MODE, true);
            if ((caller.hasExtra(RANDOM_UUID)))
               uuid = UUID.fromString(caller.getStringExtra(RANDOM_UUID));
         }
      }

      requestStoragePermission();
      requestContactPermission();

      forceStackedTabs();
      {
         final String ext = getResources().getString(R.string.base_config_extension);
         FenmerenConfigurationFile.initialize(ext);
      }
      Manager_Local.initialize(this);
      //
      super.onCreate(savedInstanceState);
      // A recreated activity reads the same UUID from its intent and so opens the same handler
      // again, because onPause closes it only on a real finish.
      handler = Handler.openHandler(uuid);
      //
      setContentView(R.layout.activity_file_browser);
      getWindow().setBackgroundDrawableResource(R.drawable.background);
      final ActionBar actionbar = getSupportActionBar();
      setActionBarCustom(R.layout.text_title_bar);
      //
      actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      final TextView title = (TextView) findViewById(R.id.title);
      if ((title != null))
      {
         // getTextSize is in pixels, so the new size is set in pixels too: 40 px becomes 32 px.
         final float size = title.getTextSize() * 0.8f;
         title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
         title.setText((mode != null) ? (mode.booleanValue() ? R.string.option_load : R.string.option_save) : R.string.option_canc);
      }
      for (final ManagerType type : ManagerType.values())
      {
         final ActionBar.Tab tab = actionbar.newTab();
         // Each listener looks up a fragment that was already restored under the type's name, so
         // recreation reattaches it instead of adding a second one.
         final TabListener listener = new TabListener(getSupportFragmentManager(), uuid, type, mode);
         tab.setTabListener(listener);
         tab.setCustomView(R.layout.activity_file_browser_tab);
         // The tab tag holds the ManagerType that getCurrentType and onBackPressed read back.
         tab.setTag(type);
         actionbar.addTab(tab);
         final ImageView  v_icon = (ImageView) tab.getCustomView().findViewById(R.id.tab_icon);
         final TextView   v_text = (TextView ) tab.getCustomView().findViewById(R.id.tab_text);
         if ((v_icon != null)) v_icon.setImageResource(type.getIconResource());
         if ((v_text != null)) v_text.setText(type.getTextResource());
      }
      // A saved tab position wins over the one stored in preferences.
      if ((savedInstanceState != null) && savedInstanceState.containsKey(LAST_TAB_NO))
      {
         final int last_tab_no = savedInstanceState.getInt(LAST_TAB_NO);
         getSupportActionBar().setSelectedNavigationItem(last_tab_no);
      }
      else
      {
         final ManagerType last = loadLastType();
         if ((last != null))
            getSupportActionBar().setSelectedNavigationItem(last.ordinal());
      }
      // The hint toast appears only on a fresh start without a mode.
      if ((mode == null) &&(savedInstanceState == null))
         Toast.makeText(this, R.string.ail_canc_nfo, Toast.LENGTH_LONG).show();
   }

   /**
    * @brief Обработчик результата запроса разрешений
    * @param requestCode
    * @param permissions
    * @param grantResults
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
   {
   }

   /**
    * @brief Запрос разрешений на чтение и запись внешнего хранилища
    */
   private void requestStoragePermission()
   {
      // Only read access is checked; when it is missing, read and write are requested together,
      // and only on API 23 and later.
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
      {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 74565);
      }
   }

   /**
    * @brief Запрос разрешений на доступ к учётным записям и контактам
    */
   private void requestContactPermission()
   {
      // Only GET_ACCOUNTS is checked; when it is missing, it is requested together with
      // READ_CONTACTS.
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED))
      {
         requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, 74566);
      }
   }

   /**
    * @brief Запрос разрешения на чтение состояния телефона
    */
   @SuppressWarnings("unused")
   private void requestPhonePermission()
   {
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED))
      {
         requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 74567);
      }
   }

   /**
    * @brief Настройка кнопок заголовка
    */
   @Override
   public final boolean onCreateOptionsMenu(Menu menu)
   {
      button_ko = (TextView) findViewById(R.id.left_text_titlebar_button);
      button_ok = (TextView) findViewById(R.id.right_text_titlebar_button);
      // Both title buttons are disabled while the handler is loading or saving; this state is read
      // once, when the menu is built.
      final boolean idle = !((handler != null) && handler.isLoadingOrSaving());
      if ((button_ko != null))
      {
         button_ko.setEnabled(idle);
         button_ko.setOnClickListener(this);
         button_ko.setVisibility(View.VISIBLE);
         // Moves the cancel button to the left edge; passing 0 clears any right-edge rule that the
         // layout set.
         final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button_ko.getLayoutParams();
         lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
         button_ko.setLayoutParams(lp);
      }
      if ((button_ok != null))
      {
         button_ok.setEnabled(idle);
         // Only save mode (mode is Boolean.FALSE) shows the OK button; load mode and no mode hide
         // it.
         if ((mode != Boolean.FALSE))
         {
            button_ok.setVisibility(View.GONE);
         }
         else
         {
            button_ok.setOnClickListener(this);
            button_ok.setText(android.R.string.ok);
         }
      }
      return super.onCreateOptionsMenu(menu);
   }
   //
   @Override
   protected final void onPause()
   {
      // The handler is closed and the tab stored only on a real finish, so a configuration change
      // keeps both.
      if (isFinishing())
      {
         Handler.closeHandler(uuid);
         saveLastType();
      }
      super.onPause();
   }
   //
   @Override
   protected final void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
   {
      super.onActivityResult(requestCode, resultCode, intent);
      // Forwards every result to each tab manager that implements IPulseable; each one decides
      // whether the request code is its own.
      if ((handler != null))
         for (final ManagerType type : ManagerType.values())
         {
            final HandlerData hdata = handler.getHandlerData(type);
            if ((hdata != null) && (hdata.manager instanceof IPulseable))
                  ((IPulseable) hdata.manager).onActivityResult_pulse(requestCode, resultCode, intent);
         }
   }
   @Override
   protected final void onSaveInstanceState(Bundle outState)
   {
      // Stores the tab position that onCreate later passes back to setSelectedNavigationItem.
      outState.putInt(LAST_TAB_NO, getCurrentTab().getPosition());
      super.onSaveInstanceState(outState);
   }
   @Override
   public final void onBackPressed()
   {
      final ActionBar actionbar = getSupportActionBar();
      if ((actionbar != null))
      {
         final ActionBar.Tab tab = actionbar.getSelectedTab();
         if ((tab != null))
         {
            final Object tag = tab.getTag();
            if ((tag instanceof ManagerType))
            {
               final ManagerType type = (ManagerType) tag;
               // Fragments were added under their type's name, so this finds the current tab's
               // fragment; when it returns true, it has handled the key and the activity stays
               // open.
               final Fragment frag = getSupportFragmentManager().findFragmentByTag(type.toString());
               if ((frag instanceof FragmentFileBrowser))
                  if (((FragmentFileBrowser) frag).onBackPressed())
                     return;
            }
         }
      }
      // While loading or saving, back does nothing; otherwise a dialog asks before finishing.
      if (((handler == null) || !handler.isLoadingOrSaving()))
      MBox.show(this, //
            R.string.fman_abort_t, //
            R.string.fman_abort_m, //
            R.drawable.mbox_warn, //
            new DialogInterface.OnClickListener() //
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  finish();
               }
            });
   }
   //
   @Override
   public final void onClick(View v)
   {
      // OK opens ActivityInputLCF for the current tab only when the handler is idle, its data is
      // not busy and its manager is connected.
      if ((v == button_ok) && (mode == Boolean.FALSE))
      {
         if ((handler != null) && !handler.isLoadingOrSaving())
         {
            final HandlerData hdata = getCurrentData();
            if ((hdata != null) && !hdata.isWorking() && hdata.manager.isConnected())
               ActivityInputLCF.launchActivity(hdata.getAttachedFragment(), false);
         }
      }
      else
         if ((v == button_ko))
            finish();
   }
   //
   private final ActionBar.Tab getCurrentTab()
   {
      final ActionBar actionbar = getSupportActionBar();
      return (actionbar == null) ? null : actionbar.getSelectedTab();
   }
   private final ManagerType getCurrentType()
   {
      final ActionBar.Tab tab = getCurrentTab();
      if ((tab != null))
      {
         final Object tag = tab.getTag();
         return ((tag instanceof ManagerType)) ? (ManagerType) tag : null;
      }
      return null;
   }
   private final HandlerData getCurrentData()
   {
      final ManagerType type = getCurrentType();
      return ((type != null) && (handler != null)) ? handler.getHandlerData(type) : null;
   }
   private final ManagerType loadLastType()
   {
      ManagerType ret = null;
      try
      {
         final SharedPreferences pref = getPreferences(MODE_PRIVATE);
         // With nothing stored the index is -1, which throws and is caught, so the result is null;
         // an ordinal past the end also gives null.
         ret = ManagerType.values()[pref.getInt(LAST_TAB_NO, -1)];
      }
      catch (Throwable e)
      {
      }
      return ret;
   }
   private final boolean saveLastType()
   {
      boolean ret = false;
      try
      {
         final SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
         final SharedPreferences.Editor edit = pref.edit();
         // With no selected tab, getCurrentType is null, the call throws and the method returns
         // false; otherwise commit writes synchronously and reports success.
         edit.putInt(LAST_TAB_NO, getCurrentType().ordinal());
         ret = edit.commit();
      }
      catch (Throwable e)
      {
      }
      return ret;
   }
   //
   private static final class TabListener implements ActionBar.TabListener
   {
      private final UUID uuid;
      private final ManagerType type;
      private final Boolean mode;
      /**
       * Stays null until the first selection, unless a fragment with this type's name was already
       * in the fragment manager.
       */
      private Fragment fragment;
      public TabListener(final FragmentManager manager, final UUID uuid, final ManagerType type, final Boolean mode)
      {
         this.uuid = uuid;
         this.type = type;
         this.mode = mode;
         this.fragment = manager.findFragmentByTag(type.toString());
      }
      public final void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft)
      {
         // The first selection adds a new fragment under the type's name; later selections
         // reattach it and unselecting detaches it, so its state is kept between switches.
         if ((fragment == null))
         {
            fragment = FragmentFileBrowserLCF.newInstance(uuid, type, mode);
            ft.add(R.id.fragment_container, fragment, type.toString());
         }
         else
            ft.attach(fragment);
      }
      public final void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft)
      {
         if ((fragment != null))
            ft.detach(fragment);
      }
      public final void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft)
      {
         // A reselected tab is passed on only when its fragment is a FragmentFileBrowser.
         if ((fragment instanceof FragmentFileBrowser))
            ((FragmentFileBrowser) fragment).processTabReselect();
      }
   }
   //
   private final void forceStackedTabs()
   {
   }
   private final void disableEmbeddedTabs(final Object ab)
   {
      try
      {
         // getDeclaredMethod searches only the given object's own class, not its superclasses; any
         // failure, such as the method not being there, is ignored.
         final Method mSetHasEmbeddedTabsMethod = ab.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
         mSetHasEmbeddedTabsMethod.setAccessible(true);
         mSetHasEmbeddedTabsMethod.invoke(ab, false);
      }
      catch (Throwable ignore)
      {
      }
   }
}
