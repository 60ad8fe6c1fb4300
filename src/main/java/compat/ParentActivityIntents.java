package compat;

import android.app.Activity;
import android.content.Intent;

public final class ParentActivityIntents {
    /** The manifest's parent of the activity, or null when it has none. */
    public static Intent parentIntent(Activity activity) {
        return activity.getParentActivityIntent();
    }
}
