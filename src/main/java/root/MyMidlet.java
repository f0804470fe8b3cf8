package root;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * The MIDlet that the phone starts: it builds the one Game and shows it.
 */
public class MyMidlet extends MIDlet {

    public Game game;

    public void startApp() {
        if (null == game) {
            game = new Game(this);
        }

        Display.getDisplay(this).setCurrent(game);
    }

    public void pauseApp() {
        game.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        game.shutdown();
    }
}
