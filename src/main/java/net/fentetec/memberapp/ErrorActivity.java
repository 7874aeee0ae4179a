/*
 * Gives the member a way back after a failed login or a communication error: the retry button
 * hands control back to MainActivity, which decides again between registration and the member area
 * from what is stored.
 */
package net.fentetec.memberapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown after a failed login or a communication error; retry starts the app again.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        Button retryButton = findViewById(R.id.error_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ErrorActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing keeps the error screen off the back stack, so Back from the new start
                // cannot return here.
                finish();
            }
        });
    }
}
