// Stand-in for androidx.activity's ComponentActivity (Google's Maven is not reachable here): an Activity
// whose system back press goes to its OnBackPressedDispatcher.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    private final OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(() -> super.onBackPressed());

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() { return dispatcher; }

    @Override public void onBackPressed() { dispatcher.onBackPressed(); }
}
