/*
 * Shows one button that sends the stop action to KvReceiverService, then finishes the activity and
 * ends the process.
 */
package com.zenbenor.kvconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenbenor.receiver.R;

public class StopServiceActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_service);

        Button btnStopService = findViewById(R.id.BtnStopService);
        btnStopService.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                StopServiceActivity ac = StopServiceActivity.this;
                Intent startIntent = new Intent(ac, KvReceiverService.class);
                // The stop travels as a start command; onStartCommand checks for this action and
                // stops instead of going foreground.
                startIntent.setAction("ACTION_STOP_SERVICE");
                ac.startService(startIntent);
                ac.finish();
                // Exits the whole process, which takes the service down along with the activity.
                System.exit(0);
            }
        });
    }
}
