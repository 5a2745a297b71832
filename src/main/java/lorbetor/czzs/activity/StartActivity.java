package lorbetor.czzs.activity;

import android.content.Intent;
import android.os.Bundle;

import lorbetor.czzs.util.ShreadData;

/**
 * Launcher. It shows nothing itself: a first start (or a start after quitting) goes to the log-in
 * screen, any other start straight to the main screen.
 */
public class StartActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (new ShreadData(this).decideIsFirstStart()) {
            intent = new Intent(StartActivity.this, LoginActivity.class);
        } else {
            intent = new Intent(StartActivity.this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
