package lorbetor.czzs.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen.
 */
public class ActivityBase extends AppCompatActivity {
}
