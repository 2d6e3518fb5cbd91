/*
 * Stand-in for the callback interface of the SMS billing SDK (package com), which no registry serves.
 * The game's canvas implements it; the billing screen (com.PayCanvas) calls it back.
 */
package com;

import javax.microedition.lcdui.Graphics;

public interface SmsPay
{
    /** Result of a payment: 1 = paid, 0 = not paid or cancelled. */
    void updateSmsPay(int result);

    void drawOther(Graphics g);

    void keyPointerOther();
}
