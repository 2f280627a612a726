/*
 * Displays the activity_remove_ad layout when the main menu's remove-ad button opens it.
 */
package com.ek.lawc01;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class RemoveAdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ad);
    }
}
