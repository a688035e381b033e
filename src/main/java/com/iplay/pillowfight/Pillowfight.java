package com.iplay.pillowfight;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet, written from what its callers use. startApp shows the canvas and runs its ticks on
 * a thread of their own, 12 a second: handleKeys, then repaint and serviceRepaints, so no tick
 * runs inside paint. quit ends the MIDlet.
 */
public final class Pillowfight extends MIDlet implements Runnable
{
    /** Ticks run in the last whole second; the debug overlay draws it. */
    public static int fps;

    /** Set by pauseApp, cleared by startApp and by the canvas in showNotify; no tick runs while set. */
    public boolean suspended;

    private GameCanvas canvas;
    private Thread ticker;

    public final void startApp()
    {
        suspended = false;
        if(canvas == null)
            canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        if(ticker == null)
        {
            ticker = new Thread(this);
            ticker.start();
        }
    }

    public final void pauseApp()
    {
        suspended = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        ticker = null;
    }

    /** Called on the tick thread (exit command, quit confirm): the loop ends after this tick. */
    public final void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public final void run()
    {
        int ticks = 0;
        long second = System.currentTimeMillis();
        // The loop runs only while ticker is this thread. destroyApp sets it to null, so the loop
        // ends after the tick in progress, and a later startApp starts a new thread.
        while(ticker == Thread.currentThread())
        {
            long start = System.currentTimeMillis();
            if(!suspended)
            {
                canvas.handleKeys();
                canvas.repaint();
                canvas.serviceRepaints();
                ticks++;
            }
            // The count covers ticks begun since second, timed from each tick's start. Suspended
            // ticks are not counted, so fps reads 0 after a whole suspended second.
            if(start - second >= 1000)
            {
                fps = ticks;
                ticks = 0;
                second = start;
            }
            // 83 ms a tick gives about 12 ticks a second. A tick that took 83 ms or more starts
            // the next one at once.
            long wait = 83 - (System.currentTimeMillis() - start);
            if(wait > 0)
                try
                {
                    Thread.sleep(wait);
                }
                catch(InterruptedException e)
                {
                }
        }
    }
}
