/*
 * Shows a logout notice the user can leave only through its button. The button restarts the app at
 * LaunchActivity in a fresh task.
 */
package com.teldelor.demo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.teldelor.demo.R;
import com.teldelor.demo.launch.LaunchActivity;

public class LogoutInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout_info);
        setFinishOnTouchOutside(false);
    }

    /**
     * Left empty so the back key cannot dismiss the notice.
     */
    @Override
    public void onBackPressed() {
    }

    public void onClickBtn(View view) {
        Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
        // These flags clear the existing task, so nothing remains behind LaunchActivity. NEW_TASK
        // is needed because the start goes through the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getApplicationContext().startActivity(intent);
        finish();
    }
}
