package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.main.AbsActivity;

import java.util.UUID;

/**
 * Activity utilizzata quando bisogna selezionare un file-item tramite il
 * file-browser locale.
 *
 */
public final class ActivityFilePicker extends AbsActivity implements View.OnClickListener
{
    /**
     * The random UUID travels as an extra so the picker and its fragment open the same Handler;
     * each launch gets a fresh one, so separate pickers never share handler state.
     */
    private final static String RANDOM_UUID ="random_uuid";
    public final static String NAME_FILEITEM = "picked_file";
    public final static int PICK_FILEITEM = 768;

    public final static void launchActivity(Activity context)
    {
        try
        {
            Intent intent = new Intent(context, ActivityFilePicker.class);
            intent.putExtra(RANDOM_UUID, UUID.randomUUID().toString());
            // The result comes back to the caller's onActivityResult under PICK_FILEITEM; a
            // failure to start is swallowed, so the caller simply gets no result.
            context.startActivityForResult(intent, PICK_FILEITEM);
        }
        catch(Throwable t) //qualunque cosa vada male viene ignorata...
        {
        }
    }

    private UUID uuid;
    private TextView button_ko, button_ok;
    private Handler handler;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        Intent caller = getIntent();
        // Without the extra, uuid stays null and both Handler.openHandler and the fragment receive
        // null.
        if(caller!=null && caller.hasExtra(RANDOM_UUID))
            uuid = UUID.fromString(caller.getStringExtra(RANDOM_UUID));

        //altre inizializzazioni statiche
        final String ext = this.getResources().getString(R.string.base_config_extension);
        // The static configuration and the local manager are initialized before super.onCreate, so
        // they are ready before the base activity runs.
        FenmerenConfigurationFile.initialize(ext);
        Manager_Local.initialize(this);

        super.onCreate(savedInstanceState);
        //inizializzazione dell'Handler associato all'uuid
        handler = Handler.openHandler(uuid);

        //inizializzo la veste grafica
        setContentView(R.layout.activity_file_browser);
        getWindow().setBackgroundDrawableResource(R.drawable.background);
        setActionBarCustom(R.layout.text_title_bar);

        //ora modifico il titolo della action_bar
        final TextView title = (TextView)findViewById(R.id.title);
        if(title!=null)
        {
            //titolo piu' piccolo!!
            final float px = title.getTextSize() * 0.8f;
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
            title.setText(R.string.afp_title);
        }

        //seleziono il giusto fragment da usare nella prima view
        // After a configuration change the restored fragment is kept, so none is added.
        if(savedInstanceState == null)
        {
            final FragmentFileBrowserPick fragment = FragmentFileBrowserPick.newInstance(uuid);
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The fragment is tagged with MT_LOCAL's name; onBackPressed looks it up by this same
            // tag, so the two must match.
            ft.add(R.id.fragment_container, fragment, ManagerType.MT_LOCAL.toString());
            ft.commit();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        //ottengo tutti i riferimenti alle views
        button_ko = (TextView)findViewById(R.id.left_text_titlebar_button);
        button_ok = (TextView)findViewById(R.id.right_text_titlebar_button);
        //inizializzo i bottoni
        if(button_ko!=null) { button_ko.setEnabled(true); button_ko.setOnClickListener(this); button_ko.setVisibility(View.VISIBLE); }
        // The confirm button is hidden and disabled here, so leaving through the title bar is only
        // possible with the cancel button.
        if(button_ok!=null) { button_ok.setEnabled(false); button_ok.setVisibility(View.GONE); }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected final void onPause()
    {
        // The handler is released only when the activity is really finishing, not when it is
        // paused for a rotation or another activity, so the same uuid can reopen it.
        if(this.isFinishing())
            Handler.closeHandler(uuid);
        super.onPause();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        //inoltro il pulse 'onActivityResult()' ad ogni manager sottoscritto all'interfaccia
        if(this.handler !=null) for(ManagerType mt : ManagerType.values())
        {
            final HandlerData hd = this.handler.getHandlerData(mt);
            if(hd!=null && hd.manager instanceof IPulseable)
                ((IPulseable)hd.manager).onActivityResult_pulse(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onBackPressed()
    {
        //controllo se per caso il backpressed sia stato consumato...
        final Fragment f = getSupportFragmentManager().findFragmentByTag(ManagerType.MT_LOCAL.toString());
        // The fragment gets the first chance at the back press, for example to go up a directory;
        // returning true consumes it.
        if(f instanceof FragmentFileBrowser)
        {
            final FragmentFileBrowser ffb = (FragmentFileBrowser)f;
            if(ffb.onBackPressed()) return;
        }

        //durante un caricamento o un salvataggio il back viene ignorato
        if((handler==null || handler.isLoadingOrSaving()==false))
        {
            MBox.show(this, R.string.fman_abort_t, R.string.fman_abort_m, R.drawable.mbox_warn, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
        }
    }

    //--------------------------------------------------------------------------

    @Override
    public final void onClick(View v)
    {
        //mi comporto diversamente a seconda del riferimento al bottone
        if(v==button_ko) finish();
    }
}
