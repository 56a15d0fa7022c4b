/*
 * Application entry point that builds one GameCanvas, passing itself, on first start; pause and
 * destroy do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    private GameCanvas controller = null;

    protected void pauseApp() { }

    protected void destroyApp(boolean pUnconditional) { }

    protected void startApp(){
        // startApp runs again on every resume, so this check keeps the first canvas.
        if(controller == null){
            controller = new GameCanvas(this);
        }
        
    }

}
