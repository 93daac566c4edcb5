package com.telreria.grid.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens with an action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
