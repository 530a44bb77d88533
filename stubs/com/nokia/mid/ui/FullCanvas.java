// Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas (a device vendor's class, not
// served by any registry): a MIDP 2.0 Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here, while Nokia's FullCanvas throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      setFullScreenMode(true);
   }
}
