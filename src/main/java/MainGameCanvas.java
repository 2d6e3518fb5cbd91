/*
 * Runs the game as a single full-screen canvas, with a loop thread that advances the current scene
 * and repaints at a paced frame rate. Key presses and releases set and clear bits in a shared
 * static keyState mask that scenes read through isKeyHeld and consumeKey. Scene changes are queued
 * with setNextScene and applied at the start of the next tick, so the old scene is released before
 * the new one is initialised. Losing visibility pauses the game until a key is pressed, except
 * while a ShopMenu send is in progress. paint draws the scene and then an optional tiled
 * black-square transition.
 */
import com.PayCanvas;
import com.SmsPay;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainGameCanvas extends FullCanvas implements SmsPay, Runnable
{
   private boolean running;
   private long elapsedTime;
   /**
    * Written from the visibility callbacks and read by the run loop, which skips all work while it
    * is set.
    */
   private static volatile boolean hidden;
   private static boolean paused;
   private Scene currentScene;
   private Scene nextScene;
   private static boolean skipTiming;
   /**
    * Bitmask of held keys, one bit per key from keyCodeToMask, plus bit 0x4000 kept by
    * updateHoldCounter.
    */
   public static int keyState;
   public static int frameCount;
   public boolean transitionActive;
   /**
    * Layout: [0] tile size in pixels, [1] tiles per column, [2] direction (-1 or 1), [3] pattern 0
    * to 7, [4] animation step.
    */
   private int[] transitionParams;
   private static MainGameCanvas instance;
   PayCanvas payCanvas;
   private int frameLag;
   private byte holdCounter;
   public boolean fadingOut;

   private MainGameCanvas()
   {
      this.running = true;
      this.transitionActive = false;
      this.transitionParams = new int[5];
      this.frameLag = 0;
      this.fadingOut = false;
   }

   public static MainGameCanvas getInstance()
   {
      if (instance == null)
      {
         // ShopMenu.loadConfig runs before the PayCanvas is built because ShopMenu.title is passed
         // into it.
         MainGameCanvas game = instance = new MainGameCanvas();

         ShopMenu.loadConfig();
         game.payCanvas = new PayCanvas(Midlet.midlet, game,
            "62", ShopMenu.title, "01", "dpcq2_s1",
            176, 208, false, true);

         Options options = Options.getInstance();
         game.currentScene = options;
         game.currentScene.init();

         ShopMenu.isSmsSupported();
         GameData.load();
      }
      return instance;
   }

   public static void setSkipTiming(boolean value)
   {
      skipTiming = value;
   }

   protected final void hideNotify()
   {
      // While a send is in progress the game is neither hidden nor paused, so the loop keeps
      // ticking through it.
      if (!ShopMenu.sending)
      {
         hidden = true;
         paused = true;
      }
      Flags.clear();
      keyState = 0;
   }

   protected final void showNotify()
   {
      hidden = false;
      keyState = 0;
   }

   public final void openPlatformUrl(String url)
   {
      try
      {
         // A true result from platformRequest means the MIDlet has to exit before the request is
         // handled, so the loop is stopped; otherwise the game is treated as hidden and paused.
         // Any exception is ignored.
         if (((MIDlet) Midlet.midlet).platformRequest(url))
         {
            stop();
            return;
         }
         hideNotify();
      }
      catch (Exception e) { }
   }

   public final void stop()
   {
      Flags.clear();
      // Ends the run loop, which then destroys the MIDlet.
      running = false;
   }

   private void tick()
   {
      if (paused)
      {
         // While paused, nothing advances until some key is down; that key is then dropped so it
         // does not also act inside the scene.
         if (keyState == 0) return;
         paused = false;
         GameScreen.needsRedraw = true;
         BattleScene.requestRedraw();
         Flags.set(Flags.value);
         keyState = 0;
      }

      frameCount++;

      if (nextScene != null)
      {
         if (currentScene != null)
         {
            currentScene.release();
            currentScene = null;
         }
         currentScene = nextScene;
         nextScene = null;
         currentScene.init();
      }
      currentScene.update();
   }

   /**
    * While bit 16 (fire or 5) is held the counter stays at 4; after release, bit 0x4000 stays set
    * for four more calls and is then cleared. No key mask from keyCodeToMask uses 0x4000, so this
    * bit is never set by a real key.
    */
   public final void updateHoldCounter()
   {
      if (isKeyHeld(16))
      {
         holdCounter = 4;
         return;
      }
      if (holdCounter > 0)
      {
         holdCounter--;
         keyState |= 0x4000;
      }
      else
      {
         keyState &= ~0x4000;
      }
   }

   private int toGameKey(int keyCode)
   {
      // Digits, star, pound and the codes -6 and -7 (in either sign) are kept raw; every other
      // code is converted to its game action.
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9
         || Math.abs(keyCode) == Math.abs(-6)
         || Math.abs(keyCode) == Math.abs(-7)
         || keyCode == KEY_STAR
         || keyCode == KEY_POUND)
      {
         return keyCode;
      }
      return getGameAction(keyCode);
   }

   public final void setNextScene(Scene scene)
   {
      this.nextScene = scene;
      keyState = 0;
   }

   public final void collectGarbage()
   {
      System.gc();
      elapsedTime = 0L;
   }

   public final void startTransition(int direction)
   {
      // Tiles are 22 px, so 207 / 22 + 1 = 10 tiles cover the 208 px height, and 8 tiles cover the
      // 176 px width.
      transitionParams[0] = 22;
      transitionParams[1] = 207 / transitionParams[0] + 1;
      transitionParams[2] = direction;
      transitionParams[3] = MathUtil.randomInt(0, 7);
      transitionParams[4] = 0;
      transitionActive = true;
      // fadingOut stays set after the animation ends and is only cleared by a later call with
      // another direction.
      if (transitionParams[2] == -1)
         fadingOut = true;
      else
         fadingOut = false;
   }

   private static int keyCodeToMask(int keyCode)
   {
      switch (keyCode)
      {
         case UP:    case KEY_NUM2: return 8;
         case DOWN:  case KEY_NUM8: return 4;
         case LEFT:  case KEY_NUM4: return 2;
         case RIGHT: case KEY_NUM6: return 1;
         case FIRE:  case KEY_NUM5: return 16;
         case KEY_NUM1:  return 32;
         case KEY_NUM3:  return 64;
         case KEY_NUM7:  return 128;
         case KEY_NUM9:  return 256;
         case KEY_NUM0:  return 512;
         case KEY_STAR:  return 1024;
         case KEY_POUND: return 2048;
         default:
            if (Math.abs(keyCode) == Math.abs(-6)) return 4096;
            if (Math.abs(keyCode) == Math.abs(-7)) return 8192;
            return 0;
      }
   }

   public final void keyPressed(int keyCode)
   {
      keyState |= keyCodeToMask(toGameKey(keyCode));
   }

   public final void keyReleased(int keyCode)
   {
      keyState &= ~keyCodeToMask(toGameKey(keyCode));
   }

   public static boolean isKeyHeld(int mask)
   {
      if ((keyState & mask) != 0) return true;
      return false;
   }

   public static boolean consumeKey(int mask)
   {
      // Clears every bit of the mask when any of them is set, so one press is reported only once.
      if (isKeyHeld(mask))
      {
         keyState &= ~mask;
         return true;
      }
      return false;
   }

   public final void run()
   {
      long frameStart = System.currentTimeMillis();

      while (running)
      {
         long remaining;

         // Nothing is ticked or repainted while hidden.
         if (hidden) continue;

         frameStart = System.currentTimeMillis();

         // Each frame advances the game twice before a single repaint.
         tick();
         tick();
         repaint();
         serviceRepaints();

         if (skipTiming) continue;

         remaining = System.currentTimeMillis() - frameStart;
         // Adds at least 80 ms per frame, even when the frame finished early.
         elapsedTime += remaining > 80L ? remaining : 80L;

         if (remaining < 80L)
         {
            try
            {
               Thread.sleep(80L - remaining);
            }
            catch (Exception e) { }
         }
         else
         {
            // catch up with extra updates when frames run late
            frameLag += (int)(remaining - 80L);
            // Extra ticks are one per whole 40 ms of accumulated lag, and the remainder is
            // discarded. Example: a 130 ms frame adds 50, giving one extra tick, and then the lag
            // is reset to 0.
            if (frameLag > 40)
            {
               frameLag /= 40;
               for (int i = 0; i < frameLag; i++)
               {
                  tick();
               }
               frameLag = 0;
            }
         }
      }

      Midlet.midlet.destroyApp(true);
      Midlet.midlet = null;
   }

   public final void updateSmsPay(int result)
   {
      // Result 1 runs the pending shop action. Result 0 either returns the shop to state 0 or
      // flags it to exit, depending on its mode. Any result ends the send.
      if (result == 1)
      {
         ShopMenu.getInstance().executeAction();
      }
      else if (result == 0)
      {
         if (ShopMenu.getInstance().mode == 0)
         {
            ShopMenu.getInstance().changeState(0);
         }
         else
         {
            ShopMenu.getInstance().pendingExit = true;
         }
      }
      ShopMenu.sending = false;
      Flags.set(Flags.value);
   }

   protected final void paint(Graphics g)
   {
      g.setFont(ColorTable.font);

      if (paused)
      {
         // Once stopped, a paused canvas draws nothing.
         if (!running) return;
         Draw.fillRect(g, 0, 0, 0, 176, 208);
         // Two white lines centred on the 176x208 screen, the first one font height above the
         // midpoint.
         Draw.drawString(g, "游戏暂停", 88, 104 - ColorTable.fontHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
         Draw.drawString(g, "按任意键继续", 88, 104, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
         return;
      }

      currentScene.draw(g);

      if (!transitionActive && !fadingOut) return;

      // tiled black-square transition over the scene
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      int size = 0;

      for (int row = 0; row < 8; row++)
      {
         // Row picks the x position and col the y position, over an 8 by 10 grid of 22 px cells.
         for (int col = 0; col < transitionParams[1]; col++)
         {
            switch (transitionParams[2])
            {
               // Direction 1 starts each tile full and shrinks it as the step grows. Direction -1
               // starts it empty and grows it. Example for pattern 0 with direction -1, step 10
               // and col 3: size = 10 - 3 = 7, drawn 7 px in from the cell corner.
               case -1: size = 0; break;
               case 1: size = transitionParams[0]; break;
            }

            switch (transitionParams[3])
            {
               case 0:
                  size += (col - transitionParams[4]) * transitionParams[2];
                  size = size < 0 ? 0 : (size > transitionParams[0] ? transitionParams[0] : size);
                  break;
               case 1:
                  size += (transitionParams[1] - col - transitionParams[4]) * transitionParams[2];
                  size = size < 0 ? 0 : (size > transitionParams[0] ? transitionParams[0] : size);
                  break;
               case 2:
                  size += (row - transitionParams[4]) * transitionParams[2];
                  size = size < 0 ? 0 : (size > transitionParams[0] ? transitionParams[0] : size);
                  break;
               case 3:
                  size += (8 - row - transitionParams[4]) * transitionParams[2];
                  size = size < 0 ? 0 : (size > transitionParams[0] ? transitionParams[0] : size);
                  break;
               case 4:
                  // Diagonal patterns halve the row-plus-column distance, so the wave crosses the
                  // grid more slowly than the single-axis patterns.
                  size += ((row + col >> 1) - transitionParams[4]) * transitionParams[2];
                  size = size < 0 ? 0 : (size > transitionParams[0] ? transitionParams[0] : size);
                  break;
               case 5:
                  size += ((8 - row + col >> 1) - transitionParams[4]) * transitionParams[2];
                  size = size < 0 ? 0 : (size > transitionParams[0] ? transitionParams[0] : size);
                  break;
               case 6:
                  size += ((row + transitionParams[1] - col >> 1) - transitionParams[4]) * transitionParams[2];
                  size = size < 0 ? 0 : (size > transitionParams[0] ? transitionParams[0] : size);
                  break;
               case 7:
                  size += ((8 - row + transitionParams[1] - col >> 1) - transitionParams[4]) * transitionParams[2];
                  size = size < 0 ? 0 : (size > transitionParams[0] ? transitionParams[0] : size);
                  break;
            }

            // (size difference >> 1) centres each square inside its 22 px cell.
            g.fillRect(
               transitionParams[0] * row + (transitionParams[0] - size >> 1),
               transitionParams[0] * col + (transitionParams[0] - size >> 1),
               size, size);
         }
      }

      transitionParams[4] += 2;
      // Steps 0 to 40 are drawn, which takes 21 paints. After a fade-out the step keeps rising, so
      // every tile clamps to full size and the screen stays black.
      if (transitionParams[4] > 40)
      {
         transitionActive = false;
      }
      // Widens the clip again so later drawing is not limited to the screen rectangle.
      g.setClip(0, 0, 30000, 30000);
   }

   public final void drawOther(Graphics graphics)
   {

   }

   public final void keyPointerOther()
   {

   }
}
