/*
 * Opens the info screen from the profile list, checks the version title, that the brochure view is
 * hidden, and that the website button fires a view intent for the site. It then checks that back
 * returns to the profile list.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    @Test
    public void showsTheVersionAndOpensTheWebsite() {
        Host host = new Host();
        Steps.tap(host, Steps.createPassword(host), R.id.info_button);
        InfoActivity info = host.top(InfoActivity.class);
        assertEquals("Version 1.0", Steps.text(info, R.id.change_log_title));
        assertEquals(View.GONE, info.findViewById(R.id.brochure).getVisibility());
        Steps.tap(host, info, R.id.website);
        Intent web = Steps.lastOutsideIntent(host);
        // The action and the data are joined into one string, so a single assert checks both.
        assertEquals(Intent.ACTION_VIEW + " https://example.com/", web.getAction() + " " + web.getDataString());
        info.onBackPressed();
        // settle lets the finish take effect before the top screen is checked.
        host.settle();
        host.top(ProfileListActivity.class);
    }
}
