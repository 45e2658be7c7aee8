package animation;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the special-effects controller: the operations still running, until each finishes. */
public final class OperationController {
    public final List<AnimationOperation> running = new ArrayList<>();

    public void finish(AnimationOperation operation) {
        running.remove(operation);
    }
}
