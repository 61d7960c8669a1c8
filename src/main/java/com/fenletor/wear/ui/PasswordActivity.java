/*
 * Gates access to PreferenceActivity behind a four-digit code entered on an on-screen keypad. Each
 * digit press lights the next of four indicators and appends the digit. When the fourth digit
 * arrives, authenticate compares the entry with a fixed code: a match opens PreferenceActivity and
 * finishes this screen, and a mismatch clears the entry and shows a toast. The clear key resets
 * the entry and the back key leaves the screen.
 */
package com.fenletor.wear.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fenletor.utils.Utils;
import com.fenletor.wear.R;

public class PasswordActivity extends Activity {
    static final int MAX = 4;
    /**
     * The array index equals the digit on the button, so the loop passes i as the digit value.
     */
    int buttons[] = new int[]{R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9};
    /**
     * One indicator per entered digit, revealed in order.
     */
    int asterisk[] = new int[]{R.id.p1, R.id.p2, R.id.p3, R.id.p4};
    boolean passwordSet[] = new boolean[MAX];
    String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Utils.setOrientation(this);


        for (int i = 0; i < buttons.length; i++) {
            findViewById(buttons[i]).getBackground().setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);

            final int value = i;
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    input(value);
                }
            });
        }

        findViewById(R.id.bback).getBackground().setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.bback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.bclear).getBackground().setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.bclear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearPassword();
            }
        });


    }

    private void input(int no) {
        // The current length picks the indicator before the digit is appended: with two digits
        // entered, the third press shows p3.
        findViewById(asterisk[password.length()]).setVisibility(View.VISIBLE);
        password += no;
        // The fourth digit triggers the check at once; there is no submit key.
        if (password.length() == MAX) {
            authenticate();
        }
    }

    private void clearPassword() {
        password = "";
        for (int i = 0; i < asterisk.length; i++) {
            findViewById(asterisk[i]).setVisibility(View.INVISIBLE);
        }
    }

    private void authenticate() {
        if (password.matches("5889")) {
            Intent i = new Intent(PasswordActivity.this, PreferenceActivity.class);
            startActivity(i);
            finish();
        } else {
            // A wrong code empties the entry and hides all indicators, so the next attempt starts
            // from the first position.
            clearPassword();
            Toast.makeText(this, "Incorrect Password", Toast.LENGTH_LONG).show();
        }
    }
}
