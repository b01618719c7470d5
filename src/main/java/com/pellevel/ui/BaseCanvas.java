package com.pellevel.ui;

import javax.microedition.lcdui.Canvas;

// Full-screen canvas: each screen paints all of it and draws its own soft-key labels.
public abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
