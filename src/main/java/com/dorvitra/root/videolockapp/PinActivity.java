/*
 * Collects a four-digit pin from a ten-key pad and either checks it against the stored pin or, in
 * create mode, asks for it twice and saves it when both entries match. The mode comes from an
 * intent extra read in onCreate. Every key press goes through one shared listener to appnd_pin,
 * which routes the digit to chk_pin or crt_pin, while the pad's back key trims the entry. The
 * digits typed so far live in first_pass and second_pass, pass_len counts them, and print_pass
 * draws that count as stars; a correct pin opens HomeActivity and closes this screen.
 */
package com.dorvitra.root.videolockapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class PinActivity extends AppCompatActivity {


    private Context context;
    private TextView pin0,pin1,pin2,pin3,pin4,pin5,pin6,pin7,pin8,pin9;
    private TextView star1,star2,star3,star4,txt_decl;
    private ImageButton pinbak;
    private PinListener pinlistener;
    /**
     * Mode string, "create" or "check"; onCreate replaces this default with the intent extra, and
     * any other value makes the keypad do nothing because neither switch in onCreate or appnd_pin
     * matches it.
     */
    private String chk_typ = "check";
    /**
     * first_chk is set once the first entry of a new pin is complete; from then on crt_pin and
     * deduct_string work on second_pass instead of first_pass.
     */
    private boolean first_chk = false,second_chk = false;
    /**
     * In check mode first_pass holds the typed digits and second_pass the stored pin; in create
     * mode they hold the first entry and the confirming entry.
     */
    private String  first_pass="",second_pass = "";
    /**
     * pass_len counts the digits of the entry being typed, from 0 to 4, and picks the star
     * pattern; bak_prsd counts presses of the system back key.
     */
    private int pass_len = 0,bak_prsd = 0;
    private SharedPreferences vpl_app_prefs;
    private SharedPreferences.Editor vpl_app_pref_editor;
    private Vibrator vibrator;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        chk_typ = getIntent().getStringExtra(getString(R.string.pin_check_typ));
        context = this;
        // Storage access is requested as soon as the screen opens; the returned flag is not used
        // here.
        requestForPermission();
        star1 = findViewById(R.id.star_1);
        star2 = findViewById(R.id.star_2);
        star3 = findViewById(R.id.star_3);
        star4 = findViewById(R.id.star_4);
        txt_decl = findViewById(R.id.txt_decl);
        String shr_name = getResources().getString(R.string.shrd_pref_name);
        vpl_app_prefs = getSharedPreferences(shr_name, MODE_PRIVATE);
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // Only check mode loads the stored pin from preferences, falling back to a built-in
        // default when none has been saved; create mode starts with both entries empty.
        switch (chk_typ){
            case ("create"):
                txt_decl.setText("Enter a new pin");
                break;
            case "check":
                txt_decl.setText("enter your pin");
                second_pass = vpl_app_prefs.getString(getString(R.string.pref_pincode_name),"2203");
                break;
        }
        pin0 = findViewById(R.id.pin_0);
        // One listener serves all eleven keys and tells them apart by view id; a key missing from
        // the layout is simply left without a listener.
        pinlistener = new PinListener();
        if(pin0!=null)
            pin0.setOnClickListener(pinlistener);
        pin1 = findViewById(R.id.pin_1);
        if(pin1!=null)
            pin1.setOnClickListener(pinlistener);
        pin2 = findViewById(R.id.pin_2);
        if(pin2!=null)
            pin2.setOnClickListener(pinlistener);
        pin3 = findViewById(R.id.pin_3);
        if(pin3!=null)
            pin3.setOnClickListener(pinlistener);
        pin4 = findViewById(R.id.pin_4);
        if(pin4!=null)
            pin4.setOnClickListener(pinlistener);
        pin5 = findViewById(R.id.pin_5);
        if(pin5!=null)
            pin5.setOnClickListener(pinlistener);
        pin6 = findViewById(R.id.pin_6);
        if(pin6!=null)
            pin6.setOnClickListener(pinlistener);
        pin7 = findViewById(R.id.pin_7);
        if(pin7!=null)
            pin7.setOnClickListener(pinlistener);
        pin8 = findViewById(R.id.pin_8);
        if(pin8!=null)
            pin8.setOnClickListener(pinlistener);
        pin9 = findViewById(R.id.pin_9);
        if(pin9!=null)
            pin9.setOnClickListener(pinlistener);
        pinbak = findViewById(R.id.pin_back);
        if(pinbak!=null)
            pinbak.setOnClickListener(pinlistener);


    }

    /**
     * Routes one digit by mode; the same digit never reaches both chk_pin and crt_pin.
     */
    private void appnd_pin(String pinchar){
        switch (chk_typ){
            case ("create"):
                crt_pin(pinchar);
                break;
            case "check":
                chk_pin(pinchar);
                break;
        }
    }
    /**
     * Appends a digit and, once four are typed, compares the entry with the stored pin ignoring
     * case. Example: stored 1234, typing 1, 2, 3, 4 opens HomeActivity; typing 1, 2, 3, 5 vibrates
     * for 60 ms, shows a toast, and clears the entry and the stars so the user can try again.
     */
    private void chk_pin(String pinchr){
        first_pass = first_pass + pinchr;
        pass_len++;
        print_pass();
        if(pass_len>=4){
            // The comparison result is turned into "true" or "false" so it can be switched on as a
            // string.
            String tr_stmt = String.valueOf(first_pass.equalsIgnoreCase(second_pass));
            switch (tr_stmt){
                case "true":
                        startActivity(new Intent(context,HomeActivity.class));
                        finish();
                        break;
                case "false":
                    vibrator.vibrate(60);
                    Toast.makeText(context,"invalid pin",Toast.LENGTH_LONG).show();
                    first_pass = "";
                    pass_len=0;
                    print_pass();
                    break;
            }
        }
    }

    /**
     * Two-phase entry. While first_chk is false, digits build first_pass; the fourth digit sets
     * first_chk, resets pass_len and the stars, and asks for re-entry. Later digits build
     * second_pass, and at four they are compared with first_pass, e.g. 4321 then 4321 saves, 4321
     * then 4322 starts over.
     */
    private void crt_pin(String pinchr){
            switch (String.valueOf(first_chk)){
                case ("true"):
                    second_pass = second_pass + pinchr;
                    pass_len++;
                    print_pass();
                    if(pass_len>=4){
                        String tr_stmnt = String.valueOf(first_pass.equalsIgnoreCase(second_pass));
                        switch (tr_stmnt){
                            case "true":
                                // On a match the pin is written together with a flag recording
                                // that a pin has been created, then HomeActivity opens and this
                                // screen finishes.
                                vpl_app_pref_editor = vpl_app_prefs.edit();
                                vpl_app_pref_editor.putString(getString(R.string.pref_pincode_name),first_pass);
                                vpl_app_pref_editor.putBoolean(getString(R.string.pref_crtd_pin),true);
                                vpl_app_pref_editor.apply();
                                vpl_app_pref_editor.commit();
                                Toast.makeText(context,"saved your pin",Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(context,HomeActivity.class));
                                finish();
                                break;
                            case "false":
                                vibrator.vibrate(60);
                                Toast.makeText(context,"pin did not match",Toast.LENGTH_LONG).show();
                                // A mismatch discards both entries and clears first_chk, so the
                                // next digit begins a brand-new first entry.
                                pass_len=0;
                                print_pass();
                                first_pass = "";
                                second_pass = "";
                                first_chk = false;
                                txt_decl.setText("enter a new pin");
                                break;
                        }
                    }
                    break;
                case "false":
                    first_pass = first_pass + pinchr;
                    pass_len++;
                    print_pass();
                    if (pass_len>=4){
                        first_chk = true;
                        pass_len = 0;
                        print_pass();
                        txt_decl.setText("reenter your pin");
                    }
                    break;

            }

    }

    /**
     * Removes the last digit of the active entry, chosen by first_chk. Cutting at pass_len-1
     * relies on that entry's length equalling pass_len: first_pass "123" with pass_len 3 becomes
     * "12" and pass_len 2. An empty entry is left as it is.
     */
    private void deduct_string(){
        switch (String.valueOf(first_chk)){
            case "true":
                if (pass_len>0){
                    second_pass = second_pass.substring(0,pass_len-1);
                    pass_len--;
                    print_pass();
                }
                break;
            case "false":
                if (pass_len>0){
                    first_pass = first_pass.substring(0,pass_len-1);
                    pass_len--;
                    print_pass();
                }
                break;
        }
    }

    /**
     * Shows one star per typed digit and an underscore for each remaining slot; any count outside
     * 0 to 4 leaves the display unchanged.
     */
    private void print_pass(){
        switch (pass_len){
            case 0:
                star1.setText("_");
                star2.setText("_");
                star3.setText("_");
                star4.setText("_");
                break;
            case 1:
                star1.setText("*");
                star2.setText("_");
                star3.setText("_");
                star4.setText("_");
                break;
            case 2:
                star1.setText("*");
                star2.setText("*");
                star3.setText("_");
                star4.setText("_");
                break;
            case 3:
                star1.setText("*");
                star2.setText("*");
                star3.setText("*");
                star4.setText("_");
                break;
            case 4:
                star1.setText("*");
                star2.setText("*");
                star3.setText("*");
                star4.setText("*");
                break;
        }
    }

    private class PinListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Digit keys pass their digit as a one-character string; the pad's back key removes a
            // digit instead.
            switch (view.getId()){
                case (R.id.pin_0):
                    appnd_pin("0");
                    break;
                case (R.id.pin_1):
                    appnd_pin("1");
                    break;
                case (R.id.pin_2):
                    appnd_pin("2");
                    break;
                case (R.id.pin_3):
                    appnd_pin("3");
                    break;
                case (R.id.pin_4):
                    appnd_pin("4");
                    break;
                case (R.id.pin_5):
                    appnd_pin("5");
                    break;
                case (R.id.pin_6):
                    appnd_pin("6");
                    break;
                case (R.id.pin_7):
                    appnd_pin("7");
                    break;
                case (R.id.pin_8):
                    appnd_pin("8");
                    break;
                case (R.id.pin_9):
                    appnd_pin("9");
                    break;
                case (R.id.pin_back):
                    deduct_string();
                    break;

            }
        }
    }

    /**
     * On Android 6.0 and later, asks for both storage permissions when write access is not granted
     * and returns whether it was; on earlier versions permissions are granted at install, so it
     * returns true.
     */
    public boolean requestForPermission() {
        boolean hasPermissions = true;
        // if os is above lollipop check runtime permissions
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!canAccessExternalSd()) {
                hasPermissions = false;
                requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);

            } else {
                hasPermissions = true;
            }
        }
        return hasPermissions;
    }
    public final String[] EXTERNAL_PERMS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };
    /**
     * Request code sent with the permission request to identify it in the result callback.
     */
    public final int EXTERNAL_REQUEST = 138;
    public boolean canAccessExternalSd() {
        // Only write access is checked; read access is requested alongside it.
        return(hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"));
    }
    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(context, perm)==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The system back key closes the screen only on the second press; the first press is
     * swallowed.
     */
    @Override
    public void onBackPressed() {
        bak_prsd++;
        if(bak_prsd>=2)
            finish();
    }
}
