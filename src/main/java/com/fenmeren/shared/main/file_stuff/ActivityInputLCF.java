/*
 * Collects a file name and a password typed twice for loading or saving a configuration file, and
 * in save mode also lets the user choose which profiles to export. launchActivity puts the mode
 * and an optional initial name into the intent and starts the activity for result from a fragment.
 * onCreate reads the mode, fills in the views and the suggested name, and in save mode loads the
 * profiles. Each text change re-validates the input to enable OK. On OK the name, the password
 * and, when saving, the selected profile IDs go back as result extras. The selected array runs
 * parallel to profiles and survives recreation through the saved instance state.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.main.AbsActivity;
import com.fenmeren.shared.main.ProfileListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * La classe gestisce l'activity per l'inserimento dei valori per la gestione
 * dei file *.lcf.
 *
 */
public final class ActivityInputLCF extends AbsActivity implements TextWatcher, View.OnClickListener
{
    //input ParamKeys
    private final static String LAUNCH_MODE = "launch_mode";
    //output ParamKeys
    public final static String RET_SELECTED = "ret_selected";
    /**
     * The same key carries the initial file name into the activity and the final name, with
     * extension, back out.
     */
    public final static String RET_FILENAME = "ret_filename";
    /**
     * Holds the text of the first password field, which validation has already required to equal
     * the second.
     */
    public final static String RET_PASSWORD = "ret_password";
    //costanti
    private final static int MIN_PASS_LEN = 4;

    /**
     * Lancio dell'Activity in modalita' 'load' o 'save' con un nome di file
     * iniziale da proporre.
     *
     * @param context  Fragment da cui parte il lancio dell'Activity.
     * @param launch_mode  Modalita' 'save' (false) o 'load' (true).
     * @param filename Nome del file da proporre nel dialogo (puo' essere null).
     */
    public final static void launchActivity(FragmentFileBrowser context, boolean launch_mode, String filename)
    {
        // Any exception is swallowed, so no activity starts and the fragment never receives a
        // result.
        try
        {
            Intent intent = new Intent(context.getActivity(), ActivityInputLCF.class);
            intent.putExtra(LAUNCH_MODE, launch_mode);
            if(filename!=null) intent.putExtra(RET_FILENAME, filename);
            // The request code follows the mode, true giving LOAD_SETTINGS and false
            // SAVE_SETTINGS; because the fragment starts the activity, the result is delivered to
            // that fragment.
            context.startActivityForResult(intent, launch_mode ? ActivityFileBrowser.LOAD_SETTINGS : ActivityFileBrowser.SAVE_SETTINGS);
        }
        catch(Throwable t) //qualunque cosa vada male viene ignorata...
        {
        }
    }

    /**
     * Lancio dell'Activity in modalita' 'load' o 'save'.
     *
     * @param context  Fragment da cui parte il lancio dell'Activity.
     * @param launch_mode  Modalita' 'save' (false) o 'load' (true).
     */
    public final static void launchActivity(FragmentFileBrowser context, boolean launch_mode)
    {
        // Without a file name no extra is set, so onCreate proposes a name built from the current
        // time.
        launchActivity(context, launch_mode, null);
    }

    /**
     * Null when the intent lacks LAUNCH_MODE, in which case both the load and the save setup are
     * skipped; the == Boolean.TRUE and == Boolean.FALSE checks work because autoboxing yields the
     * canonical Boolean instances.
     */
    private Boolean mode;
    private EditText name, pass1, pass2;
    private TextView fext;
    private TextView tv_psel; private Button pedit; private ArrayList<DBProfile> profiles;
    private TextView btn_ko, btn_ok;
    /**
     * selected[i] is the checked state of profiles.get(i); it is only set in save mode when the
     * profile list is not null.
     */
    private boolean[] selected;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        Intent caller = getIntent();
        if(caller!=null && caller.hasExtra(LAUNCH_MODE))
            this.mode = caller.getBooleanExtra(LAUNCH_MODE, true);
        super.onCreate(savedInstanceState);

        //inizializzo la veste grafica
        setContentView(R.layout.activity_input_lcf);
        getWindow().setBackgroundDrawableResource(R.drawable.background);
        if(mode!=null)
            setTitle(mode ? R.string.option_load : R.string.option_save);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            setFinishOnTouchOutside(false);
        setActionBarCustom(R.layout.text_title_bar);
        //ora modifico il titolo della action_bar
        if(mode!=null)
        {
            final TextView title = (TextView) findViewById(R.id.title);
            if (title != null)
            {
                //titolo piu' piccolo!!
                final float px = title.getTextSize() * 0.8f;
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
                title.setText(mode ? R.string.option_load : R.string.option_save);
            }
        }

        //ottengo i riferimenti alle views
        name = (EditText) findViewById(R.id.ail_name);
        fext = (TextView) findViewById(R.id.ail_fext);
        pass1= (EditText) findViewById(R.id.ail_pass1);
        pass2= (EditText) findViewById(R.id.ail_pass2);
        //altre inizializzazioni
        pass1.setHint(String.format(this.getResources().getString(R.string.create_file_password_textfield), MIN_PASS_LEN));
        fext.setText(FenmerenConfigurationFile.EXTENSION);
        name.addTextChangedListener(this);
        pass1.addTextChangedListener(this);
        pass2.addTextChangedListener(this);
        //nome iniziale del file: quello ricevuto oppure uno basato sulla data
        final Intent args = getIntent();
        if(args!=null && args.hasExtra(RET_FILENAME))
            name.setText(FenmerenConfigurationFile.withoutExtension(args.getStringExtra(RET_FILENAME)));
        else
        {
            // The pattern appends a hyphen and fourteen digits for year to second after the base
            // name, so each new suggestion differs from earlier ones.
            final SimpleDateFormat sdf = new SimpleDateFormat("-yyyyMMddHHmmss");
            final Date now = new Date();
            name.setText(getResources().getString(R.string.base_config_filename) + sdf.format(now));
        }
        // In load mode the name is fixed and the profile section and warning are hidden, since
        // only the password is needed.
        if(this.mode==Boolean.TRUE)
        {
            name.setEnabled(false);
            fext.setEnabled(false);
            findViewById(R.id.ail_warnmex).setVisibility(View.GONE);
            findViewById(R.id.ail_profiles).setVisibility(View.GONE);
        }
        //la selezione dei profili e' possibile soltanto durante l'esportazione
        if(this.mode==Boolean.FALSE)
        {
            tv_psel= (TextView) findViewById(R.id.ail_plabel); pedit= (Button) findViewById(R.id.ail_pedit);
            this.profiles = ProfileListActivity.DATABASE_HANDLER.getAllProfiles();
            if(profiles!=null)
            {
                // With zero profiles the edit button is disabled and selected is an empty array,
                // which makes getSelectedProfiles return an empty array and the label show the
                // none text.
                if(profiles.size()>0) pedit.setOnClickListener(this);
                else pedit.setEnabled(false);
                //mi ricordo i valori selezionati o tutti quanti...
                if(savedInstanceState!=null && savedInstanceState.containsKey(RET_SELECTED))
                    selected = savedInstanceState.getBooleanArray(RET_SELECTED);
                else
                {
                    selected = new boolean[profiles.size()];
                    for(int i=0; i<profiles.size(); i++) selected[i]=true;
                }
                printProfileSelectedText();
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(RET_SELECTED, selected);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        //mi ricordo il bottone x l'annullamento
        btn_ko = (TextView)findViewById(R.id.left_text_titlebar_button);
        if(btn_ko!=null)
        {
            btn_ko.setText(android.R.string.cancel);
            btn_ko.setOnClickListener(this);
            btn_ko.setEnabled(true);
            btn_ko.setVisibility(View.VISIBLE);
            // The cast assumes the title bar is a RelativeLayout; the cancel button is moved to
            // the left edge and passing 0 removes its right-alignment rule.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn_ko.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            btn_ko.setLayoutParams(params);
        }
        //e ricordo quello per l'approvazione
        btn_ok = (TextView)findViewById(R.id.right_text_titlebar_button);
        if(btn_ok!=null)
        {
            btn_ok.setText(android.R.string.ok);
            btn_ok.setOnClickListener(this);
            btn_ok.setEnabled(true);
            btn_ok.setVisibility(View.VISIBLE);
        }
        // The OK button is only found here, so text changes fired during onCreate hit the null
        // check in afterTextChanged; this call sets its first enabled state.
        afterTextChanged(null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onClick(View v)
    {
        // Besides the two title buttons, only pedit is given this listener, so a click that falls
        // through to the Button branch opens the profile dialog.
        if(v==btn_ko) finish();
        else if(v==btn_ok && isInputValid())
        {
            //inviare l'oggetto ottenuto
            final Intent ret = new Intent();
            if(mode==Boolean.FALSE)
            {
                // The value is null when every profile is selected, an empty string when none is,
                // and otherwise the pipe-joined IDs.
                ret.putExtra(RET_SELECTED, getSelectedProfilesIDs());
            }
            ret.putExtra(RET_FILENAME, FenmerenConfigurationFile.withExtension(name.getText().toString()));
            ret.putExtra(RET_PASSWORD, pass1.getText().toString());
            setResult(Activity.RESULT_OK, ret);
            finish();
        }
        else if(v instanceof Button)
        {
            selectProfilesDialog();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        // Runs after every edit of any of the three fields.
        if(btn_ok!=null) btn_ok.setEnabled(isInputValid());
    }

    private final boolean isInputValid()
    {
        String p1 = pass1.getText().toString();
        String p2 = pass2.getText().toString();

        // For example "abcd" typed twice passes, while "abc" is too short and "abcd" against
        // "abce" fails; the name must be non-empty only in save mode, since in load mode it cannot
        // be edited.
        boolean ret = p1.length()>=MIN_PASS_LEN && p1.equals(p2);
        if(ret && this.mode==Boolean.FALSE)
        {
            String n = name.getText().toString();
            ret &= !n.isEmpty();
        }
        return ret;
    }

    //----------------------------------------------------------------------------------------------

    private final void selectProfilesDialog()
    {
        if(profiles!=null && selected!=null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // No item listener is given, so the ListView keeps the check states and the positive
            // button copies them back into selected.
            builder.setMultiChoiceItems(profileLabels(profiles), selected, null);
            builder.setTitle(R.string.ail_label_pexp);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(dialog instanceof AlertDialog && which==DialogInterface.BUTTON_POSITIVE)
                    {
                        AlertDialog ad = (AlertDialog)dialog;
                        final SparseBooleanArray sba = ad.getListView().getCheckedItemPositions();
                        // Positions missing from the sparse array read as false, so an unchecked
                        // item clears its entry.
                        if(sba!=null) for(int i=0; i<selected.length; i++)
                            selected[i] = sba.get(i);
                        printProfileSelectedText();
                    }
                }
            });
            builder.show();
        }
    }

    private final DBProfile[] getSelectedProfiles()
    {
        // Returns null when all are selected and an empty array when none are; with three profiles
        // and [true,false,true] it returns the first and third.
        DBProfile[] ret = null;
        ArrayList<DBProfile> dbp = new ArrayList<>();
        int count=0;
        for(int i=0; i<selected.length; i++)
            if(selected[i]==true)
            {
                count++;
                dbp.add(profiles.get(i));
            }
        //ritorno un array vuoto oppure null (per tutti)...
        if(count==0) ret = new DBProfile[]{};
        else if(count<selected.length) ret = dbp.toArray(new DBProfile[]{});
        return ret;
    }

    private final String getSelectedProfilesIDs()
    {
        String ret = null;
        DBProfile[] dbp = getSelectedProfiles();
        if(dbp==null) ret = null;
        else if(dbp.length<=0) ret = "";
        else
        {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<dbp.length; i++)
            {
                // For example, IDs 3 and 7 become "3|7", with no trailing separator.
                if(i>0) sb.append('|');
                sb.append(dbp[i].getId());
            }
            ret = sb.toString();
        }
        return ret;
    }

    private final String getSelectedProfilesLabels()
    {
        String ret = null;
        DBProfile[] dbp = getSelectedProfiles();
        if(dbp==null) ret = null;
        else if(dbp.length<=0) ret = "";
        else
        {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<dbp.length; i++)
            {
                // Names are joined with a comma and a space for display, following the same null,
                // empty and subset rules as the IDs.
                if(i>0) sb.append(", ");
                sb.append(dbp[i].getName());
            }
            ret = sb.toString();
        }
        return ret;
    }

    private final void printProfileSelectedText()
    {
        if(tv_psel!=null)
        {
            final String lbl = getSelectedProfilesLabels();
            // A null label means all profiles are selected and an empty one means none, each shown
            // with its own resource text.
            if(lbl==null) tv_psel.setText(R.string.ail_label_pall);
            else if(lbl.isEmpty()) tv_psel.setText(R.string.ail_label_pnon);
            else tv_psel.setText(lbl);
        }
    }

    /**
     * Returns null for a null list; the names keep list order, so dialog positions line up with
     * the indices of selected.
     */
    private final static CharSequence[] profileLabels(ArrayList<DBProfile> list)
    {
        CharSequence[] ret = null;
        if(list!=null)
        {
            ArrayList<CharSequence> sl = new ArrayList<>();
            for(int i=0; i<list.size(); i++) sl.add(list.get(i).getName());
            ret = sl.toArray(new CharSequence[]{});
        }
        return ret;
    }
}
