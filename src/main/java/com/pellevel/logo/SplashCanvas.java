/*
 * Plays up to four splash frames loaded from /l/0.png to /l/3.png on the caller's thread. For each
 * frame, run paints and flushes it, then polls in 100 ms steps. Key presses, pointer presses and
 * hideNotify set frameWait to 100, which ends the current wait early.
 */
package com.pellevel.logo;

import com.pellevel.ui.BaseCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends BaseCanvas implements Runnable {
    public Image image;
    public int frameWait = 0, frameIndex = 0;

    public final void run() {
        do {
            try {
                image = Image.createImage("/l/" + frameIndex++ + ".png");
            } catch (Exception e) {
            }

            // Если успешно загрузили, показываем кадр
            if (image != null) {
                repaint();
                serviceRepaints();

                // 900 мс на кадр
                frameWait = 0;
            }

            // ждем...
            do {
                // After a reset to 0, this sleeps nine times (900 ms). If a frame fails to load,
                // frameWait is still at least 9, so only one 100 ms sleep runs.
                sleep(100);
            } while (++frameWait <= 8);

            // Убираем, освобождаем для GC
            image = null;
        } while (frameIndex < 4);
    }

    public static final void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    protected final void paint(Graphics g) {
        if (image != null) {
            g.setColor(0);
            // This clears a fixed 1000x1000 area, so larger screens keep stale pixels outside it.
            g.fillRect(0, 0, 1000, 1000);
            g.drawImage(image, getWidth() / 2, (getHeight() - image.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected final void keyPressed(int keyCode) {
        hideNotify();
    }

    protected final void pointerPressed(int x, int y) {
        hideNotify();
    }

    // Пропускаем оставшееся ожидание текущего кадра
    protected final void hideNotify() {
        frameWait = 100;
    }
}
