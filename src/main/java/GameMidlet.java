import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
  //obj of GameMidlet
  public static GameMidlet instance;
  /**
   * obj of GameCanvas
   */
  public static GameCanvas view;

  public GameMidlet() {}
  /**
   * The Midlet's main method, it initializes the GameCanvas,
   * then set the current display to it.
   * called while start.
   * @throws MIDletStateChangeException
   */
  public final  void startApp() throws MIDletStateChangeException {
    try{
       // Set before the canvas is built, so quitApp can reach this MIDlet even if the GameCanvas
       // constructor throws.
       instance = this;
       // A resume after pauseApp shows the running canvas again.
       if (view == null) {
          view = new GameCanvas(this);
       }
       Display.getDisplay(this).setCurrent(view);
       System.out.println("GameMidlet ini finished!");
    }catch(Exception e){
       System.out.println("GameMidlet err?"+e);
    }
  }
  /**
   *  The Midlet's pause method.
   */
  public final void pauseApp() {
  }

  /**
   * The Midlet's destroy method,
   * @param flag boolean
   * @throws MIDletStateChangeException
   */
  public final void destroyApp(boolean flag) throws MIDletStateChangeException {
  }

  /**
   * method called to quit the application
   */
  public static final void quitApp(){
        try{
            // If quitApp runs twice, instance is already null here; the NullPointerException is
            // caught and printed.
            MIDlet midlet =instance;
            midlet.notifyDestroyed();
            // The statics are cleared only after notifyDestroyed, since that call needs the MIDlet
            // reference.
            view=null;
            instance=null;
            System.gc();
        }catch(Exception e){
            System.out.println("quitApp err:"+e);
        }
  }

}
