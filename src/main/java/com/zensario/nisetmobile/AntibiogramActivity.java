/*
 * Activity that, when created, reads the antibiogram ID extra set by SurveyDetailsActivity's
 * button.
 */
package com.zensario.nisetmobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AntibiogramActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("antibiogramID");
    }

}
