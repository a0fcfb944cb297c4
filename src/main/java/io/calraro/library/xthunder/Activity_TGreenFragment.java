package io.calraro.library.xthunder;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's screens: an AppCompat activity, so a screen can set its Toolbar as the action bar. */
public class Activity_TGreenFragment extends AppCompatActivity {
}
