import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Class inherits the Form class of J2ME and implements the CommandListener
 * which constructs the form used to enter the passcodes to unlock a level
 */
public class PasscodeForm extends Form implements CommandListener
{
	/**
	 * Command variable stores the command for starting the game
	 */
	Command goCommand=new Command("Go", Command.SCREEN, 1);
	
	/**
	 * Command variable stores the command for going back to screen
	 */
	Command backCommand=new Command("Back", Command.BACK, 0);
	
	/**
	 * field used to take input of passcode by the user
	 */
	TextField passcodeField = new TextField("Enter Passcode", "", 5, TextField.NUMERIC);
	
	/**
	 * Game Screen variable used in this class for refrencing
	 */
	GameScreen screen;
	
	/**
	 * CandyBlobs MIDlet variable used in this class for refrencing
	 */
	CandyBlobs midlet;		
	
	/**
	 *constructor for the PasscodeForm which constructs the form
	 *which is used to take input of passcode 
	 */
	public PasscodeForm(CandyBlobs m, GameScreen s)
	{
		//call the constructor of Form class
		super("Passcode");
		
		//intiailize the candyblobs midlet
		this.midlet=m;
		
		//intiailize the game screen
		this.screen=s;
		
		//append the passcode field to the form
		append(passcodeField);
		
		//add the command for going forward
		addCommand(goCommand);
		
		//add the command for coming back
		addCommand(backCommand);
		
		//set the command listener to the current form
		setCommandListener(this);
		
		//set the current display of the midlet to the form
		midlet.display.setCurrent(this);
		
		
		//if the sound is enabled
		if(screen.soundOn)
		{
			//stop sound 7 as the form loads
			screen.stopSound(7);
		}
	}
	
	/**
	 * This method is the command listener method is used to check what type of
	 * action is carried by the user while interacting with the application
	 * @param Command which describes the action taken by the user  
	 * and the current Displyable screen on which the action is taken
	 */
	public void commandAction(Command c, Displayable s)
	{
		//if the command is goCommand
		if(c==goCommand)
		{
			//if the passcode field is not empty
			if(passcodeField.size()>0)
			{   
				//start the level with the passcode
				screen.startLevel(passcodeField.getString());
				
				//set the current display of the MIDlet to game screen when the passcode
				//was found: MicroEmulator shows it after the alert below otherwise
				if(GameScreen.levelCodes[screen.levelIndex]==screen.levelCode)
				{
					midlet.display.setCurrent(screen);
				}
			}
			
			//if the levelCodes entry of the level found not equals to the passcode entered by user
			if(GameScreen.levelCodes[screen.levelIndex]!=screen.levelCode)
			{
				//alert the user to enter valid passcode
				Alert alertAll = new Alert("Alert", "Please enter valid passcode!", null,null);
				alertAll.setTimeout(Alert.FOREVER);
				midlet.display.setCurrent(alertAll,screen.passcodeForm);
				
				//clear the passcode field
				passcodeField.setString("");
			}
		}
		
		//if the command is backCommand
		if(c==backCommand)
		{
			//return to the menu screen in game screen
			screen.returnToMenu();
			
			//set the game screen as the current display 
			midlet.display.setCurrent(screen);
		}
	}
}
