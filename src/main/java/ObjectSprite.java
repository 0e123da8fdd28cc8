import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ObjectSprite
{	
	/**
	 * type of Blob variable
	 */
	int variant =0;
	
	/**
	 * row variable of blob
	 */
	int row =0;
	
	/**
	 * column variable of blob
	 */
	int column =0;
	
	/**
	 * variable to store state of the blob
	 */
	short state =0;
	
	/**
	 * x position of blob
	 */
	int x=0;
	
	/**
	 * y position of blob
	 */
	int y=0;
		
	/**
	 * variable to store the number of frames of the blob
	 */
	int frameCount=0;
		
	/**
	 * variable to store the lifetime for which blob is running
	 */
	short lifetime=99;
	
	/**
	 * flag to store if blob is currently visible or not
	 */
	boolean visible=false;
	
	/**
	 * Game Screen variable used in this class for refrencing
	 */
	private GameScreen screen;
	
	/**
	 * variable to store the speed of the blob
	 */
	int speed = 0;
	
	/**
	 * variable to store the image of the blob
	 */
	static Image image = null;

	/**
	 * constructor of ObjectSprite class which is used to
	 * initialize the variant type and row and column positions of blob
	 * 
	 */
	public ObjectSprite(GameScreen screen, int variant, short row, short col)
	{
		this.screen=screen;
		this.variant=variant;
		this.row =row;
		this.column=col;
		x=45+(this.column*48);   
		y=188+(this.row*48);
	}
	
	/**
	 * This method is used to load the image from the resources given the path name
	 * the file name of the image is passed as parameter and image is returned
	 */
	public Image loadImage(String imageName)
	{
		try
		{
			//return the created image
			return Image.createImage(imageName);
		}
		catch(Exception e)
		{
			//print the trace if any exception occurs while image loading
			System.out.println("Error in Create Image" +imageName+" "+e.toString());
			return null;
		}
	}
	
	public void drawClipped(Graphics g, int xpos, int ypos, Image mImage, int xOffset, int yOffset, int width,int height)
	{
		try
		{
			//get that part of the image which is to be transformed
			g.setClip(xpos, ypos, width, height);
			
			//draw the image 
			g.drawImage(mImage, xpos-xOffset, ypos-yOffset, 0);
			
			//change the clip of the image back to original
			g.setClip(0,0,360,640);
		}
		catch(Exception ex)
		{
			//print the exception if any occurs while drawing clipped image
			System.out.println("exception: "+ex);
		}
	}
	
	/**
	 * This method is used to paint the blob image 
	 * according to its state and type
	 */
	public void paint(Graphics g)
	{
		try
		{			
			//load the image of blob if it is not loaded
			if(image==null)
			{
				image=loadImage("/object.png");
			}
			
			//select the transformation of image according to its state
			switch(state)
			{
				//if the blob is in its normal state
				case 0:
					//draw the image according to its type
					switch(variant)
					{
						case 1:
							drawClipped(g, x, y, image, 0, (image.getHeight() / 10)* 6,image.getWidth(),image.getHeight()/10);
							break;
							
						case 2:
							drawClipped(g, x, y, image, 0, (image.getHeight() / 10)* 7,image.getWidth(),image.getHeight()/10);
							break;
							
						case 3:
							drawClipped(g, x, y, image, 0, (image.getHeight() / 10)* 8,image.getWidth(),image.getHeight()/10);
							break;
							
						case 4:
							drawClipped(g, x, y, image, 0, (image.getHeight() / 10)* 9,image.getWidth(),image.getHeight()/10);
							break;
					}
					break;
			}
		}
		catch(Exception e)
		{
			//print the exception if any occurs while drawing the blob
			System.out.println("error in draw blob");
		}
	}
}
