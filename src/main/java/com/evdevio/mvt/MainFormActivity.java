/*
 * Activity with no screen of its own that forwards to MainActivity. It copies the extra named by
 * string_from_name onto a new intent, using StringGetter.getEmpty() when the extra is absent or
 * unreadable. It adds a fixed start extra, brings MainActivity to the front and finishes itself.
 */
package com.evdevio.mvt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainFormActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String modeS= StringGetter.getEmpty();
        try{
            if(getIntent()!=null && getIntent().hasExtra(StringGetter.get(this,R.string.string_from_name)))
                modeS = getIntent().getStringExtra(StringGetter.get(this,R.string.string_from_name));
        }
        catch (Exception e){
            e.printStackTrace();
        }

        Intent i = new Intent(MainFormActivity.this, MainActivity.class);
        i.putExtra(StringGetter.get(MainFormActivity.this, R.string.string_from_name), modeS);
        i.putExtra(StringGetter.get(MainFormActivity.this, R.string.string_activity_start_extra_key), StringGetter.get(MainFormActivity.this, R.string.string_activity_start_extra_val));

        // REORDER_TO_FRONT brings an existing MainActivity in the task to the front instead of
        // stacking a new one, and the new intent is delivered to it through onNewIntent.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        // Finishing right after the start keeps this screenless activity out of the back stack.
        finish();
    }
}
