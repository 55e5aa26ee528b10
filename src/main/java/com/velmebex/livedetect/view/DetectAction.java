package com.velmebex.livedetect.view;

/**
 * A liveness action the user is asked to perform. The id is the action id FaceVerifyView tracks
 * (1 shake head, 2 nod, 3 blink; 0 means no action is running).
 */
public enum DetectAction {
    ShakeHead(1),
    Nod(2),
    Blink(3);

    public final int id;

    DetectAction(int id) {
        this.id = id;
    }
}
