/*
 * Checks, with a Host running under Robolectric, that a first start opens the splash, the profile
 * list and the password-creation screen in exactly that order.
 */
package com.telnovio.main;

import static org.junit.Assert.assertEquals;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.main.PasswordActivityCreate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @Test
    public void firstStartOpensTheProfileListAndThePasswordCreateScreen() {
        Host host = new Host();
        host.start();
        host.top(PasswordActivityCreate.class);
        assertEquals(Arrays.asList("SplashScreenActivity", "ProfileListActivity", "PasswordActivityCreate"), host.opened);
    }
}
