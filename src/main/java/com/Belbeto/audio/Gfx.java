package com.Belbeto.audio;

import javax.microedition.lcdui.Graphics;

/**
 * GameGraphics as part 2 sees it: its images under part 2's names, and text drawn by id from
 * Resources.strings.
 */
public final class Gfx extends GameGraphics
{
  static int logoImage = splash1Image;
  static int splashImage = splash0Image;
  static int levelPanel = startImage;
  static int imgDialog = startImage;
  static int dialogImage = menu2Image;
  static int imgTitle = menu2Image;
  static int statsPanel = scoreImage;
  static int background = headerImage;
  static int menuBackground = menuImage;
  static int cursorImage = boardImage;
  static int bgBoard = boardImage;
  static int bgPlay = board2Image;
  static int spriteCell = numbersImage;
  static int spriteGhost = explosionImage;
  static int imgResult = clearImage;
  
  /**
   * Width of each string, by id.
   */
  private static int[] widths;
  
  /**
   * Runs once Resources.strings is loaded.
   */
  static final void init()
  {
    widths = new int[ Resources.strings.length ];
    for ( int id = 0; id < widths.length; id++ )
    {
      widths[ id ] = textWidth( Resources.strings[ id ] );
    }
  }
  
  static final int textWidth( int id )
  {
    return widths[ id ];
  }
  
  static final void drawTextId( Graphics graphics, int id, int x, int y, int anchor )
  {
    drawText( graphics, Resources.strings[ id ], x, y, anchor );
  }
  
  static final void drawSoftKey( Graphics graphics, int id, boolean left )
  {
    drawSoftkey( graphics, Resources.strings[ id ], left );
  }
}
