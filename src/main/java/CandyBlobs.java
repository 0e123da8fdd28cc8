import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CandyBlobs extends MIDlet
{
	/**
	 * display variable inside CandyBlobs MIDlet
	 */
	public Display display;
	
	/**
	 * variable of GameScreen used inside CandyBlobs MIDlet
	 */
	public GameScreen screen =null;

	/**
	 * constructor of CandyBlobs class which is used to
	 * initialize the display and the screen
	 */
	public CandyBlobs()
	{
		/**
		 * initialize the display
		 */
		display =Display.getDisplay(this);
		
		/**
		 * initialize the screen to the game screen
		 */
		screen=new GameScreen(this);
	}

	/**
	 * This method is used to start the game
	 * and is abstract in MIDlet class since
	 * it is overridden in this class
	 */
	protected void startApp()
	{
		//start the game screen
		screen.update();

		//set the current display of MIDlet class to the game screen
		display.setCurrent(screen);
	}

	/**
	 * Method of MIDlet to pause the MIDlet which is not in use
	 */
	protected void pauseApp()
	{}

	/**
	 * Method used to destroy the MIDlet
	 */
	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
