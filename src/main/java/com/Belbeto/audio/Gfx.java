package com.Belbeto.audio;

import javax.microedition.lcdui.Graphics;

/**
 * GameGraphics as part 2 sees it: text drawn by id from Resources.strings.
 */
public final class Gfx extends GameGraphics
{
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
  
  static final void drawSoftkey( Graphics graphics, int id, boolean left )
  {
    drawSoftkey( graphics, Resources.strings[ id ], left );
  }
}
