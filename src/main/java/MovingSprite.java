/*
 * A piece that slides across the same grid as Blob, 15 pixels per update, drawn from a direction
 * strip of Blob's shared sprite sheet. The constructor uses Blob's grid-to-pixel formula, so a
 * sprite starts exactly on a cell. Callers alternate update and draw. Clearing visible makes the
 * next draw paint one final frame and stop movement, after which both methods do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MovingSprite
{
  GameScreen canvas;
  Blob blob;
  static final short DIR_UP=0;
  static final short DIR_DOWN=1;
  static final short DIR_LEFT=2;
  static final short DIR_RIGHT=3;
  static final short STATE_HIDDEN=4;
  static final short STATE_DONE=5;
  int x=0;
  int y=0;
  int row=0;
  int column=0;
  int direction=0;
  boolean moving=false;
  boolean visible=true; // used to turn a sprite off
  public MovingSprite(GameScreen Canvas, int Row,int Col, int dir)
  {
    canvas=Canvas;
    row=Row;
    column=Col;
    moving=true;
    direction=dir;
    x=71+(column*30);
    y=30+(row*30);
  }
  public void update()
  {
    // handle the movement of the sprite
    if (moving)
    {
      switch (direction)
      {
        case DIR_UP:
          if (y>30) {y=y-15;}
          break;
        case DIR_DOWN:
        if (y<=180) {y=y+15;}
        break;
        case DIR_LEFT:
        if (x>71) {x=x-15;}
        break;
        case DIR_RIGHT:
        if (x<=221) {x=x+15;}
        break;
      }
    }
  }
  public void draw(Graphics g)
  {
    if (visible && moving)
    {
      // Strips of the shared Blob sheet are left 0, right 1, up 2, down 3. The sheet must be
      // loaded first.
      switch (direction)
      {
        case DIR_UP:
          drawClipped(g,x,y,Blob.sprite,0,(Blob.sprite.getHeight()/10)*2,Blob.sprite.getWidth(),(Blob.sprite.getHeight()/10));
          break;
        case DIR_DOWN:
          drawClipped(g,x,y,Blob.sprite,0,(Blob.sprite.getHeight()/10)*3,Blob.sprite.getWidth(),(Blob.sprite.getHeight()/10));
          break;
        case DIR_LEFT:
          drawClipped(g,x,y,Blob.sprite,0,0,Blob.sprite.getWidth(),(Blob.sprite.getHeight()/10));
          break;
        case DIR_RIGHT:
          drawClipped(g,x,y,Blob.sprite,0,(Blob.sprite.getHeight()/10)*1,Blob.sprite.getWidth(),(Blob.sprite.getHeight()/10));
          break;
      }
    }
    else
    if (!visible && moving)
    {
      switch (direction)
      {
        case DIR_UP:
          drawClipped(g,x,y,Blob.sprite,0,(Blob.sprite.getHeight()/10)*2,Blob.sprite.getWidth(),(Blob.sprite.getHeight()/10));
          moving=false;
          break;
        case DIR_DOWN:
          drawClipped(g,x,y-15,Blob.sprite,0,(Blob.sprite.getHeight()/10)*3,Blob.sprite.getWidth(),(Blob.sprite.getHeight()/10));
          moving=false;
          break;
        case DIR_LEFT:
          drawClipped(g,x,y,Blob.sprite,0,0,Blob.sprite.getWidth(),(Blob.sprite.getHeight()/10));
          moving=false;
          break;
        case DIR_RIGHT:
          drawClipped(g,x-15,y,Blob.sprite,0,(Blob.sprite.getHeight()/10)*1,Blob.sprite.getWidth(),(Blob.sprite.getHeight()/10));
          moving=false;
          break;
      }

    }
  }
/**
 * Same as Blob.drawClipped. The clip limits drawing to width by height at (x, y), and shifting the
 * image by the offsets brings the wanted strip into that area.
 */
public void drawClipped(Graphics n, int x, int y, Image i,int xOffset,int yOffset,int width,int height)
{
  try
  {
    n.setClip(x,y,width,height);
    n.drawImage(i,x-xOffset,y-yOffset,0);
    n.setClip(0,0,320,240);
  }
  catch(Exception ex)
  {System.out.println("exception: " + ex);}
}
}
