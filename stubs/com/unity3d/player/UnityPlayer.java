// Stand-in for the Unity engine's player view: a plain view. With no engine behind it, quit,
// pause and resume have nothing to stop or start.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public void quit() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
