package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for the fragment host; fragmentManager.findFragmentByTag(tag) finds a fragment by tag
 * in the platform's fragment manager.
 */
public final class FragmentHostCallback {
    public final Manager fragmentManager;

    public FragmentHostCallback(Activity activity) {
        this.fragmentManager = new Manager(activity);
    }

    public static final class Manager {
        private final Activity activity;

        Manager(Activity activity) {
            this.activity = activity;
        }

        public Object findFragmentByTag(String tag) {
            return activity.getFragmentManager().findFragmentByTag(tag);
        }
    }
}
