package keller.com.takemeout;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public class TakeMeOutActivity extends AppCompatActivity {
}
