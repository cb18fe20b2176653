/*
 * Keeps a static stack of Menu screens on one full-screen canvas and paints them, either the top
 * screen alone when it is ready or every layer from bottom to top. start hands navigation events
 * to a TaskRunner and runs the repaint loop on its own thread, and shutdown stops both. The run
 * thread and paint share repaintPending through lock: paint sets it and notifies when the top
 * screen is ready, and run then calls repaint every animationInterval ms until paint clears it.
 * While an alert timer exists, paint and keyPressed serve theme.gauge instead of the stack.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Singleton full-screen canvas that paints a stack of Menu screens. A background thread keeps
 * repainting while the top screen reports ready.
 */
public final class Navigator extends Canvas implements Runnable {
	/**
	 * Created lazily by getScreen, and every static helper repaints through it.
	 */
	private static Navigator instance = null;
	public static AppTheme theme = null;
    /**
     * Index 0 is the bottom screen and lastElement is the screen that receives keys; the casts
     * expect Menu objects only.
     */
    private static Vector screenStack = new Vector();
    private static TaskRunner worker = null;
    private static volatile boolean running = true;
    /**
     * True while the top screen is ready and the run loop should keep repainting; paint sets and
     * clears it and shutdown clears it.
     */
    private static boolean repaintPending = false;
    private static final Object lock = new Object();
    /**
     * Non-null only while an alert is shown, and paint and keyPressed check it to route to
     * theme.gauge.
     */
    private Timer timer = null;
    public String splashPath = null;
	/**
	 * Counts key events in a row after which Strings.release returned false; it goes back to zero
	 * when a release succeeds.
	 */
	private int errorCount = 0;
	/**
	 * Keeps a failing key to a single retry instead of recursing.
	 */
	private boolean retrying = false;

	
	/**
	 * Not synchronized; the first call creates the canvas and switches it to full-screen mode.
	 */
	public static Navigator getScreen() {
		if (instance == null) {
			instance = new Navigator();
			instance.setFullScreenMode(true);
		}
        return instance;
	}
	
	
    /**
     * theme is set before the run thread starts because run reads theme.animationInterval.
     */
    public static void start(MIDlet midlet, CommandListener2 controller, AppTheme appTheme) {
    	theme = appTheme;
        worker = new TaskRunner(controller);
        worker.start();
        // start drawing (repaint) queue (thread); running is set first so the new thread does
        // not see the false left by shutdown and exit at once
        running = true;
        new Thread(Navigator.getScreen()).start();
        Display.getDisplay(midlet).setCurrent(Navigator.getScreen());
    }

    public static void shutdown() {
    	theme = null;
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
        repaintPending = false;
        //stop repaint thread
        running = false;
        // Wakes a run thread blocked in lock.wait() so it sees running as false and leaves its
        // loop.
        synchronized(lock) {lock.notify(); }
    }


    /**
     * Sleeps on lock until paint or shutdown notifies it. Throwables are swallowed so the loop only
     * ends when running turns false.
     */
    public final void run() {
    	Menu top;
        while(running) {
        	try {
        	    synchronized(lock) {
                    if (repaintPending) {
                    	// Waits animationInterval ms between frames. A delay of 0 would make
                    	// Object.wait block until the next notify.
                    	lock.wait(theme.animationInterval);
    					top = topMenu();
	            		// repaintPending is checked again because paint or shutdown may have
	            		// cleared it during the wait.
	            		if (repaintPending && top != null && top.ready)
		                    getScreen().repaint();
                	} else {
                   		// With no pending repaint the thread sleeps until paint or shutdown
                   		// notifies lock.
                   		lock.wait();
                   	}
                }
        	} catch (Throwable e) {}
        }
    }

    
    private static void paintScreen(Menu menu, Graphics g) {
        int x, y, w, h;
        x = y = 0;
        w = theme.width;
        h = theme.screenHeight;
        // Only a flags value of exactly 2 uses the popup box; a value combining 2 with other bits,
        // such as 10, falls to the full-screen default.
        switch(menu.getFlags()) {
        case 2:
            x = theme.popupX;
            y = theme.popupY;
            w = theme.popupWidth;
            h = theme.popupHeight;
            break;
        default:
            break;
        }
        menu.paint(x, y, w, h, g);
    }

    
	protected final synchronized void paint(Graphics g) {
    	Menu top;
		
		// The splash is drawn only if no screen has been shown yet, and splashPath is cleared
		// either way so it is never drawn again.
		if (splashPath != null) {
	    	if (screenStack.isEmpty()) {
		        try {
		            Image splash;
		        	// Anchor 20 is TOP|LEFT; the image is centred across and placed a quarter
		        	// down, e.g. a 100x80 image on 240x320 lands at x 70, y 60.
		        	g.drawImage((splash = Image.createImage(splashPath)),
			        	(getWidth() - splash.getWidth()) / 2, (getHeight() - splash.getHeight()) / 4, 20);
			    } catch(Exception e) { }
			    splashPath = null;
	            return;
	    	}
	    	splashPath = null;
		}

    	// Nothing is painted before start creates the worker or after shutdown.
    	if (worker == null)
			return;
    	// While an alert is up only the gauge screen is painted, over whatever stack exists.
    	if (timer != null) {
	    	try  {
	    		paintScreen(theme.gauge, g);
	    	} catch(Exception e) {
	    		Strings.release();
	    	}
			return;
		}
        if (screenStack.isEmpty())
            return;

        top = (Menu)screenStack.lastElement();
    	try  {
	        if (top.ready) {
        		paintScreen(top, g);
		        // repaintPending follows the top screen's ready flag. The run thread is notified
		        // only when the flag turns from false to true.
		        if (!top.ready) {
		        	repaintPending = false;
		        } else if (!repaintPending) {
		        	repaintPending = true;
        			synchronized (lock) {lock.notify();}
		        }
	            return;
	        }
	
	        Menu layer;
	        // When the top screen is not ready, every layer is painted bottom-up so overlays
	        // appear over their parents, and the last one sets repaintPending.
	        int s = screenStack.size();
	        for(int i = 0; i < s; i++) {
	        	paintScreen((layer = (Menu)screenStack.elementAt(i)), g);
	
		        if (i >= (s - 1)) {
			        if (!layer.ready) { 
		            	repaintPending = false;
		            } else if (!repaintPending) {
		            	repaintPending = true;
            			synchronized (lock) {lock.notify();}
		            }
		        }
	        }
        } catch(Throwable e) {
            // On failure memory is released and a fresh repaint is requested instead of leaving a
            // partial frame.
            Strings.release();
    		this.repaint();
    		return;
        } finally {
			// Runs after every stack paint, including the early return above.
			Strings.release();
        }
	}

	
	protected final synchronized void keyPressed(int keyCode) {
        if (worker == null)
		    return;
        try {
		// While an alert is shown only the right soft key acts, firing the gauge's right command;
		// other keys are dropped.
		if (timer != null && keyCode == theme.rightSoftKey.intValue()) {
			FormItem rightCommand;
			if ((rightCommand = theme.gauge.rightCommand) != null)
				Navigator.navigate(rightCommand.getCommand());
			return;
        }
            if (screenStack.isEmpty())
                return;
            ((Menu)Navigator.screenStack.lastElement()).handleKey(keyCode);
        } catch (Throwable e) {
            Strings.release();
            // The key is tried once more after memory is released.
            if (!retrying) {
                retrying = true;
                keyPressed(keyCode);
                retrying = false;
            }
		} finally {
		    try {
                if (!Strings.release()) {
                    // The notice appears once the count passes 0x0f, on the 16th failed release in
                    // a row, and the count restarts.
                    if (++errorCount > 0x0f) {
                        errorCount = 0;
                        ChatController.showNotice(Strings.getString("66"));
                    }
                } else
                    errorCount = 0;
            } catch (Exception e) {
                // trap errors while well trapping errors
            }
        }
	}

	
	/**
	 * Held keys are handled as repeated presses.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	
	/**
	 * Bit 2 stacks the screen on top; bit 8 stacks it too but first replaces a top screen whose
	 * flags are exactly 8, invalidating the one uncovered; any other screen clears the stack and
	 * stands alone.
	 */
	public static void show(Menu m) {
        if ((m.getFlags() & 2) > 0) {
        	screenStack.addElement(m);
        	return;
        }
        if ((m.getFlags() & 8) > 0) {
            Menu top;
            if ((top = topMenu()) != null
            && top.getFlags() == 8) {
                pop();
                if ((top = topMenu()) != null)
                    top.invalidate();
            }
            screenStack.addElement(m);
        	return;
        }
        screenStack.removeAllElements();
        screenStack.addElement(m);
	}

	
	public static void pop() {
		// No-op on an empty stack.
		if (!screenStack.isEmpty())
            screenStack.removeElement(screenStack.lastElement());
	}

	
	public static void requestRepaint() {
		getScreen().repaint();
	}

	
    /**
     * Marks every stacked screen for a full redraw before repainting, as is needed when the canvas
     * becomes visible again.
     */
    public static void resume() {
        int s = screenStack.size();
        for(int i = 0; i < s; i++)
            ((Menu)screenStack.elementAt(i)).invalidate();
        getScreen().repaint();
    }

	
    public static Menu topMenu() {
		if (screenStack.isEmpty())
			return null;
		return (Menu)screenStack.lastElement();
	}

	
	/**
	 * Returns the bottom screen, the one under any overlays, unlike topMenu.
	 */
	public static Menu currentMenu() {
		if (screenStack.isEmpty())
			return null;
		return (Menu)screenStack.firstElement();
	}

	
	/**
	 * Events are dropped when no worker is running; otherwise they are queued for the TaskRunner
	 * thread.
	 */
	public static void navigate(Attribute event) {
		if (worker != null)
            TaskRunner.enqueue(event);
	}
	
	
	/**
	 * Fills theme.gauge's title (the second head item) and message (item 1, added if absent), sets
	 * the cancel command, then starts the timer that routes paint and keys to the gauge.
	 */
	public final void showAlert(String title, String message, Attribute cancel) {
        if (title != null) {
        	FormItem titleItem;
        	Menu gauge = theme.gauge;
        	titleItem = gauge.headItems.size() > 1 ? (FormItem)gauge.headItems.elementAt(1) : null;
        	titleItem.setLabelText(title);
        	titleItem.setLabelByte((byte) 48);
            titleItem.setFont(theme.promptFont);
        }
        if (message != null) {
        	FormItem w = theme.gauge.getItem(1);
        	if (w == null) {
        		w = new FormItem();
	        	theme.gauge.addItem(w);
        	}
	        w.setLabelText(message);
	        w.setLabelByte((byte) 48);
        }
		// Drops any right command left from an earlier alert before cancel is added.
		theme.gauge.rightCommand = null;    
        if (cancel != null)
        	theme.gauge.addCommand(
        		Strings.getString("sk.cancel"), cancel, false);
        
        // The previous timer is cancelled first so only one TickTask schedule stays live.
        if (timer != null) 
        	hideAlert();
        // The timer fires TickTask at once, then every gaugeTimerInterval ms.
        timer = new Timer();
        timer.schedule(new TickTask(), 0, theme.gaugeTimerInterval);
    }

	
    /**
     * Cancelling and clearing the timer returns paint and keyPressed to the screen stack.
     */
    public final void hideAlert() {
        if (timer == null) 
            return;
        timer.cancel();
        timer = null;
    }


    /**
     * The platform calls this each time the canvas is shown.
     */
    public final void showNotify() {
        resume();
    }
}
