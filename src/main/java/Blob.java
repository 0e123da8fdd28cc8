/*
 * Places a stationary game piece on a 30-pixel grid and draws it from a sprite sheet shared by all
 * instances, which draw loads on first use and MovingSprite also reads. The constructor turns row
 * and column into pixel coordinates once; draw then picks a horizontal strip of the sheet by
 * variant and copies it through a clip rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Blob
{
  int variant=0;
  int row=0;
  int column=0;
  short state=0;
  int x=0;
  int y=0;
  int timer=0;
  short health=99;
  boolean ready=false;
  static Image sprite=null;
  private GameScreen canvas;
  int counter=0;
  public Blob(GameScreen Canvas,int Variant,short Row,short Column)
  {
    canvas=Canvas;
    variant=Variant;
    row=Row;
    column=Column;
    // Column 2 and row 1 give x=131 and y=60, with the grid origin at (71, 30).
    x=71+(column*30);
    y=30+(row*30);
  }
  public Image loadImage(String filename)
  {
    // Returns null if loading throws. In that case draw hits a NullPointerException, which it
    // catches, and it tries to load again on the next call because sprite stays null.
    Image i=null;
    try
    {
      i=Image.createImage(filename);
    }
    catch(Exception e){System.out.println("Error in Create Image" + filename + " " + e.toString());}
    return i;
  }
  public void drawClipped(Graphics n, int x, int y, Image i,int xOffset,int yOffset,int width,int height)
  {
    try
    {
      // Shows only the region at (xOffset, yOffset) of the image.
      n.setClip(x,y,width,height);
      n.drawImage(i,x-xOffset,y-yOffset,0);
      // The clip is reset to a fixed 320 by 240 area, not restored to whatever it was before.
      n.setClip(0,0,320,240);
    }
    catch(Exception ex)
    {System.out.println("exception: " + ex);}
  }
  public void draw(Graphics g)
  {
    try
    {
      if (sprite==null) {sprite=loadImage("/object.png");}
      // Only state 0 and variants 1 to 4 draw anything, using strips 6 to 9. For a 300-pixel-high
      // sheet, variant 2 starts at y offset 210.
      switch (state)
      {
        case 0:
          // each variant uses one tenth of the sprite sheet height
          switch (variant)
          {
            case 1:drawClipped(g,x,y,sprite,0,(sprite.getHeight()/10)*6,sprite.getWidth(),(sprite.getHeight()/10)); break;
            case 2:drawClipped(g,x,y,sprite,0,(sprite.getHeight()/10)*7,sprite.getWidth(),(sprite.getHeight()/10)); break;
            case 3:drawClipped(g,x,y,sprite,0,(sprite.getHeight()/10)*8,sprite.getWidth(),(sprite.getHeight()/10)); break;
            case 4:drawClipped(g,x,y,sprite,0,(sprite.getHeight()/10)*9,sprite.getWidth(),(sprite.getHeight()/10)); break;
          }
          break;
      }
    }
    catch(Exception e)
    {System.out.println("error in draw blob");}
  }
}
