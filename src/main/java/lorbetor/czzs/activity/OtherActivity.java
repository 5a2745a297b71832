/*
 * Shows the other_layout screen, opened from the main drawer's other entry, with no logic of its
 * own.
 */
package lorbetor.czzs.activity;

import android.os.Bundle;

import lorbetor.shejiao.R;

public class OtherActivity extends ActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_layout);
    }
}
