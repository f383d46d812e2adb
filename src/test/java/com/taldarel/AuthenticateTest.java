/*
 * Checks that the login screen starts under Robolectric with its email field, password field and
 * login button in place.
 */
package com.taldarel;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {

    @Test
    public void launchShowsLoginForm() {
        Activity login = Robolectric.buildActivity(Authenticate.class).setup().get();
        assertNotNull(login.findViewById(R.id.emailField));
        assertNotNull(login.findViewById(R.id.passwordField));
        // A StateListDrawable background means the button's drawable changes with its state, such
        // as pressed.
        assertTrue(login.findViewById(R.id.loginButton).getBackground() instanceof StateListDrawable);
    }
}
