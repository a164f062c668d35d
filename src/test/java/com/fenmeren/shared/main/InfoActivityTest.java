package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    @Test
    public void showsTheVersionAndOpensTheWebsite() {
        Host host = new Host();
        Steps.login(host).findViewById(R.id.info_button).performClick();
        host.settle();
        InfoActivity info = host.top(InfoActivity.class);
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.change_log_title)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.brochure).getVisibility());
        info.findViewById(R.id.website).performClick();
        host.settle();
        Intent web = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW + " https://example.com/", web.getAction() + " " + web.getDataString());
        info.onBackPressed();
        host.settle();
        host.top(ProfileListActivity.class);
    }
}
