package v0;

import android.app.Activity;

/** Stand-in for the fragment host; q.D(tag) finds a fragment by tag in the platform's fragment manager. */
public final class w_2 {
    public final Manager q;

    public w_2(Activity activity) {
        this.q = new Manager(activity);
    }

    public static final class Manager {
        private final Activity activity;

        Manager(Activity activity) {
            this.activity = activity;
        }

        public Object D(String tag) {
            return activity.getFragmentManager().findFragmentByTag(tag);
        }
    }
}
