/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no package registry
 * serves. It holds only what this project calls and works on plain MIDP Graphics. The project
 * never creates one itself (DirectUtils does), so a small class serves where Nokia has an
 * interface.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Sets the colour the next fills on the Graphics use. A plain MIDP fill cannot blend, so the
     * alpha byte is dropped and a partly transparent colour is drawn solid.
     */
    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }
}
