/*
 * Tests MainActivity's routing and the terms screen. Without the accepted flag, Main finishes and
 * opens PrivacyActivity, which shows a terms dialog. Accepting stores the flag, creates the
 * VideoLock folder and a table with one placeholder row, and restarts Main; cancelling stores
 * nothing and starts nothing. Once the flag is set, Main opens PinActivity in "create" mode, and
 * in "check" mode once the PIN-created flag is also set.
 */
package com.dorvitra.root.videolockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The terms on first launch, and the route at start. */
public class StartTest extends HostSetup {

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.shrd_pref_name), Context.MODE_PRIVATE);
    }

    private AlertDialog termsDialogOfFreshStart() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // Main finishes at once and hands off to PrivacyActivity.
        assertTrue(main.isFinishing());
        Intent next = nextScreen();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        launch(PrivacyActivity.class, next);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Terms and conditions", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return (AlertDialog) dialog;
    }

    @Test
    public void acceptingTheTermsStoresTheFlagAndCreatesFolderAndTable() {
        // HostSetup left the folder empty, so it can be deleted here to prove that accepting
        // creates it.
        home.delete();
        termsDialogOfFreshStart().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(prefs().getBoolean(app.getString(R.string.privacy_accepted), false));
        assertTrue(home.isDirectory());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(app.getString(R.string.database_name)).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("select flnam, flextn from " + app.getString(R.string.table_name), null)) {
            assertTrue(rows.moveToFirst());
            // The placeholder row "filnam"/"extn" is the one HomeTest counts as the table's only
            // row.
            assertEquals("filnam", rows.getString(0));
            assertEquals("extn", rows.getString(1));
        }
        db.close();
        // After accepting, Main is started again to route onward.
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void cancellingTheTermsStoresNothing() {
        termsDialogOfFreshStart().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(prefs().contains(app.getString(R.string.privacy_accepted)));
        assertNull(nextScreen());
    }

    @Test
    public void startRoutesToPinCreationThenToPinCheck() {
        // `commit()` writes synchronously, so Main reads the flag when it launches.
        prefs().edit().putBoolean(app.getString(R.string.privacy_accepted), true).commit();
        assertTrue(launch(MainActivity.class, new Intent()).isFinishing());
        Intent create = nextScreen();
        assertEquals(PinActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("create", create.getStringExtra(app.getString(R.string.pin_check_typ)));

        prefs().edit().putBoolean(app.getString(R.string.pref_crtd_pin), true).commit();
        launch(MainActivity.class, new Intent());
        assertEquals("check", nextScreen().getStringExtra(app.getString(R.string.pin_check_typ)));
    }
}
