/*
 * Stand-in for the SMS billing SDK's payment screen (com.PayCanvas), which no registry serves.
 * It is not a billing service: it shows the item being bought and, on any key, answers
 * "not paid" (updateSmsPay(0)) and hands the display back to the game. It answers "paid" only
 * after a test has called setAnswer(1) itself; nothing in the game or its start does.
 */
package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class PayCanvas extends Canvas
{
    private static int answer = 0;

    private final MIDlet midlet;
    private final SmsPay listener;
    private Displayable previous;
    private String name = "";
    private String description = "";
    private String price = "";
    private int textColor = 0xFFFFFF;
    private int backColor = 0;

    public PayCanvas(MIDlet midlet, SmsPay listener, String channel, String title, String version,
                     String recordName, int width, int height, boolean flagA, boolean flagB)
    {
        this.midlet = midlet;
        this.listener = listener;
        setFullScreenMode(true);
    }

    /** For tests only: the answer the next payment gives (0 unpaid, 1 paid). */
    public static void setAnswer(int result)
    {
        answer = result;
    }

    public void paySms(boolean flag, byte index, String name, String description, byte level, int color1,
                       int color2, char separator, String smsCode, String s2, boolean flag2, String serviceNumber)
    {
        this.name = name;
        this.description = description;
        this.price = "资费: " + level + "元 (" + serviceNumber + ")";
        this.textColor = color1;
        this.backColor = color2;
        if (midlet != null)
        {
            previous = Display.getDisplay(midlet).getCurrent();
        }
        repaint();
    }

    /** Answers the pending payment and gives the display back to the game. */
    public void answer()
    {
        int result = answer;
        answer = 0;
        if (midlet != null && previous != null)
        {
            Display.getDisplay(midlet).setCurrent(previous);
        }
        listener.updateSmsPay(result);
    }

    protected void keyPressed(int keyCode)
    {
        answer();
    }

    protected void paint(Graphics g)
    {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(backColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(textColor);
        int y = 10;
        g.drawString(name, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += font.getHeight() + 6;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < description.length(); i++)
        {
            line.append(description.charAt(i));
            if (font.stringWidth(line.toString()) > getWidth() - 16 || i == description.length() - 1)
            {
                g.drawString(line.toString(), 8, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight() + 2;
                line.setLength(0);
            }
        }
        g.drawString(price, getWidth() / 2, y + 6, Graphics.TOP | Graphics.HCENTER);
        g.drawString("按任意键返回", getWidth() / 2, getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
