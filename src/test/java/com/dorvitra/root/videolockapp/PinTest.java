/*
 * Tests that work PinActivity only through its on-screen keypad. `type` clicks digit buttons, with
 * '<' as the back key. `stars` reads the four entry indicators as a string such as "**__", and
 * `prompt` reads the instruction text. Create mode takes the PIN twice before saving it and
 * opening Home. Check mode compares the entry with the saved PIN. Entry completes on the fourth
 * digit, with no OK key.
 */
package com.dorvitra.root.videolockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Create or change the PIN, and enter it. */
public class PinTest extends HostSetup {

    private PinActivity pin(String type) {
        // The mode, "create" or "check", is passed as an extra under the `pin_check_typ` key.
        return launch(PinActivity.class, new Intent().putExtra(app.getString(R.string.pin_check_typ), type));
    }

    private static void type(PinActivity pin, String keys) {
        // The array is indexed by `c - '0'`, so `keys` may hold only digits and '<'.
        int[] ids = {R.id.pin_0, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4, R.id.pin_5, R.id.pin_6, R.id.pin_7, R.id.pin_8, R.id.pin_9};
        for (char c : keys.toCharArray()) {
            pin.findViewById(c == '<' ? R.id.pin_back : ids[c - '0']).performClick();
        }
    }

    private static String stars(PinActivity pin) {
        int[] ids = {R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4};
        StringBuilder s = new StringBuilder();
        // Typed places show "*" and empty ones "_".
        for (int id : ids) s.append(((TextView) pin.findViewById(id)).getText());
        return s.toString();
    }

    private static String prompt(PinActivity pin) {
        return ((TextView) pin.findViewById(R.id.txt_decl)).getText().toString();
    }

    private boolean vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void createdPinIsStoredAndThenOpensHomeInCheckMode() {
        PinActivity create = pin("create");
        // The fourth digit moves on to confirmation and clears the indicators.
        type(create, "1234");
        assertEquals("reenter your pin", prompt(create));
        assertEquals("____", stars(create));
        type(create, "1234");
        assertEquals("saved your pin", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(create.isFinishing());
        assertTrue(app.getSharedPreferences(app.getString(R.string.shrd_pref_name), Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.pref_crtd_pin), false));

        PinActivity check = pin("check");
        type(check, "1234");
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void mismatchedConfirmationClearsBothEntriesAndStartsOver() {
        PinActivity create = pin("create");
        // Eight keys are two full entries: "1234", then a mismatching "5678" as its confirmation.
        type(create, "12345678");
        assertTrue(vibrated());
        assertEquals("pin did not match", ShadowToast.getTextOfLatestToast());
        assertEquals("enter a new pin", prompt(create));
        assertEquals("____", stars(create));
        assertNull(nextScreen());

        // A matching pair now saves "4321", and check mode accepts it.
        type(create, "43214321");
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
        PinActivity check = pin("check");
        type(check, "4321");
        assertTrue(check.isFinishing());
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOneStillOpensHome() {
        type(pin("create"), "55665566");
        // Pops the Home intent from creation so the check's own intent is the next one read.
        nextScreen();
        PinActivity check = pin("check");
        // A wrong PIN vibrates, clears the entry and keeps the screen open for another try.
        type(check, "5567");
        assertTrue(vibrated());
        assertEquals("invalid pin", ShadowToast.getTextOfLatestToast());
        assertEquals("____", stars(check));
        assertFalse(check.isFinishing());
        assertNull(nextScreen());
        type(check, "5566");
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void backKeyRemovesTheLastDigitTyped() {
        PinActivity create = pin("create");
        type(create, "12");
        assertEquals("**__", stars(create));
        type(create, "<");
        assertEquals("*___", stars(create));
        // From one star, "9" makes two and three backs clear it; the extra back on an empty entry
        // leaves it empty.
        type(create, "9<<<");
        assertEquals("____", stars(create));
        // "7890" is the first entry. "78<890" types 7 and 8, removes the 8, then adds 8, 9 and 0,
        // giving a matching "7890".
        type(create, "7890" + "78<890");
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("7890", app.getSharedPreferences(app.getString(R.string.shrd_pref_name), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.pref_pincode_name), null));
    }
}
