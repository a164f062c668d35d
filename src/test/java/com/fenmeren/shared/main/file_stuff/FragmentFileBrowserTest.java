/*
 * Launches the file browser directly in local mode and checks that its breadcrumb bar follows
 * folder taps, a crumb tap and Back. The test ends with the local manager back at the storage
 * root.
 */
package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.main.AbsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FragmentFileBrowserTest {
    private final Host host = new Host();
    private ActivityFileBrowser browser;

    private FragmentFileBrowser fragment() {
        return (FragmentFileBrowser) browser.getSupportFragmentManager().findFragmentByTag(ManagerType.MT_LOCAL.toString());
    }

    /**
     * Joins the breadcrumb children into text, writing "/" for any child that is not a TextView;
     * two folders deep this reads "<root> / Saves / Old".
     */
    private String crumbs() {
        LinearLayout bread = browser.findViewById(R.id.fm_bread);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < bread.getChildCount(); i++)
            out.add(bread.getChildAt(i) instanceof TextView ? ((TextView) bread.getChildAt(i)).getText().toString() : "/");
        return String.join(" ", out);
    }

    /**
     * Clicks every crumb whose text matches, then lets the host settle so the listing updates.
     */
    private void crumb(String text) {
        LinearLayout bread = browser.findViewById(R.id.fm_bread);
        for (int i = 0; i < bread.getChildCount(); i++)
            if (bread.getChildAt(i) instanceof TextView && ((TextView) bread.getChildAt(i)).getText().toString().equals(text))
                bread.getChildAt(i).performClick();
        Steps.settle(host);
    }

    @Test
    public void breadcrumbsFollowTheFoldersFromTheStorageRoot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "Saves/Old").mkdirs();
        // Static state is reset and AbsActivity's logged flag is set, so the browser can be
        // launched on its own without the password steps the other tests go through.
        Host.resetStatics();
        Host.setStatic(AbsActivity.class, "logged", Boolean.TRUE);
        // The random_uuid extra is the key FileSteps.connect uses to find the browser's handler
        // data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFileBrowser.class)
                .putExtra("random_uuid", UUID.randomUUID().toString()).putExtra("launch_mode", false);
        browser = host.launch(ActivityFileBrowser.class, intent);
        Steps.settle(host);
        assertEquals("<root>", crumbs());

        FileSteps.tapFile(host, browser, "Saves");
        assertEquals("<root> / Saves", crumbs());
        FileSteps.tapFile(host, browser, "Old");
        assertEquals("<root> / Saves / Old", crumbs());
        // A crumb tap drops the levels after it.
        crumb("Saves");
        assertEquals("<root> / Saves", crumbs());
        Steps.back(host);
        assertEquals("<root>", crumbs());
        // The fragment looked up by the local type's tag holds a manager whose path is back at the
        // storage root.
        assertEquals(new Path(Environment.getExternalStorageDirectory().getAbsolutePath()), fragment().data.manager.getCurrentPath());
    }
}
