// Stand-in for the liveness SDK's liveness.face.detect.action.ActionQueue (the SDK is not served):
// the queue of actions (shake head, nod, blink) a liveness check asks for. The caller takes and
// removes actions from the head of `actions`; reset() refills it with the configured actions, in
// a new random order when the queue shuffles.
package liveness.face.detect.action;

import com.velmebex.livedetect.view.DetectAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActionQueue {
    public final List<DetectAction> actions = new ArrayList<>();
    private final boolean shuffle;
    private final List<DetectAction> configured;

    public ActionQueue(boolean shuffle, List<DetectAction> actions) {
        this.shuffle = shuffle;
        this.configured = actions == null ? new ArrayList<>() : new ArrayList<>(actions);
        reset();
    }

    public void reset() {
        actions.clear();
        actions.addAll(configured);
        if (shuffle) {
            Collections.shuffle(actions);
        }
    }
}
