/*
 * Inflates the chat sheet as the activity's content, then hands the sheet's window insets and
 * insets animations to one handler built on the activity's window.
 */
package im.crisp.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;

import im.crisp.client.internal.insets.WindowInsetsHandler;

/** The chat screen: shows the sheet and lays it out with a {@link WindowInsetsHandler}. */
public final class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View sheet = View.inflate(this, R.layout.crisp_sdk_sheet, null);
        setContentView(sheet);

        final WindowInsetsHandler insetsHandler = new WindowInsetsHandler(getWindow());
        // The same handler instance takes both roles, so static insets and animation frames reach
        // one object.
        ViewCompat.setOnApplyWindowInsetsListener(sheet, insetsHandler);
        ViewCompat.setWindowInsetsAnimationCallback(sheet, insetsHandler);
    }
}
