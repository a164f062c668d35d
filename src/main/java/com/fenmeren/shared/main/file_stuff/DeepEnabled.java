package com.fenmeren.shared.main.file_stuff;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * La classe si occupa di 'disabilitare (o rendere trasparente)' ogni tipo di
 * oggetto visualizzabile, siano essi viste custom, oppure derivate standard
 * come  i 'TextView', 'ImageView', oppure addirittura contenitori come 'View'
 * o 'ViewGroup' e le loro specializzazioni.
 *
 */
final class DeepEnabled
{
    //costanti locali statiche
    private final static int DISABLED_TINT = 0xB0686868; //grigio semi-trasparente

    /**
     * Disabilita (oscurandolo) oppure riabilita un 'Drawable'.
     * @param draw Drawable da manipolare.
     * @param state Nuovo stato di abilitazione per il drawable.
     */
    public static final void drawableEnabled(Drawable draw, boolean state)
    {
        if(draw!=null)
        {
            // SRC_ATOP tints only the drawable's opaque pixels, so its shape keeps its transparent
            // areas.
            if(state) draw.setColorFilter(null);
            else draw.setColorFilter(DISABLED_TINT, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Applica ad una view di tipo 'ImageView' l'aspetto corrispondente al suo
     * stato di abilitazione attuale.
     * @param img View da manipolare.
     */
    public static final void imageEnabled(ImageView img)
    {
        if(img!=null) imageEnabled(img, img.isEnabled());
    }

    /**
     * Oscura e rende trasparente view di tipo 'ImageView'.
     * @param img View manipolata.
     * @param state Nuovo stato di abilitazione per la view.
     */
    public static final void imageEnabled(ImageView img, boolean state)
    {
        if(img!=null)
        {
            if(state) img.clearColorFilter();
            else img.setColorFilter(DISABLED_TINT, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Imposta ENABLED/DISABLED la view 'v' (potendo anche modificare la view
     * per renderla 'trasparente'), cercando anche di farlo anche con la/e
     * sua/sue eventuali view child.
     *
     * @param v View da manipolare.
     * @param enabled Nuovo stato di abilitazione per la view.
     */
    public static final void setEnabled(View v, boolean enabled)
    {
        //MOLTO RICORSIVA!!! :X
        if(v!=null)
        {
            // Enabled is only set when it actually changes, so unneeded state changes are not
            // triggered.
            if(v.isEnabled()!=enabled)
                v.setEnabled(enabled);
            // Only ViewGroups recurse into their children; TextView and ImageView are leaves and
            // only have their images tinted.
            if(v instanceof TextView)
            {
                TextView tv = (TextView)v;
                final Drawable[] list = tv.getCompoundDrawables();
                for(Drawable draw : list)
                    if (draw != null)
                        drawableEnabled(draw.mutate(), enabled);
            }
            else if(v instanceof ImageView)
            {
                imageEnabled((ImageView)v, enabled);
            }
            else if(v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup)v;
                // Recursion depth follows the view hierarchy, applying the same state to every
                // descendant.
                for(int i=0; i<vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    setEnabled(child, enabled);
                }
            }
        }
    }
}
