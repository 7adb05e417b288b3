/*
 * Holds the game's images in a static table indexed by the public int constants and draws with
 * them. initImages() must run first to allocate the table. loadMenuImages() and loadGameImages()
 * empty it and load only the set a screen needs, while loadImage() fills one slot on demand, and
 * an empty slot draws nothing and measures 0. Glyphs and digits are cut out of strip images by
 * setting a clip rectangle and offsetting the strip so that the wanted cell falls inside it.
 */
package com.Belbeto.audio;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameGraphics
{
  /**
   * Paths in the same order as the index constants below, so imagePaths[gfontImage] is the glyph
   * strip.
   */
  private static String[] imagePaths =
  { "/board.png", "/numbers.png", "/menu.png", "/header.png", "/font.png", "/explosion.png",
      "/score.png", "/lstart.png", "/lclear.png", "/splash0.png", "/splash1.png",
      "/board2.png", "/menu2.png", "/gfont.png" };
  private static Image[] images;
  public static int boardImage = 0;
  public static int numbersImage = 1;
  public static int menuImage = 2;
  public static int headerImage = 3;
  public static int fontImage = 4;
  public static int explosionImage = 5;
  public static int scoreImage = 6;
  public static int startImage = 7;
  public static int clearImage = 8;
  public static int splash0Image = 9;
  public static int splash1Image = 10;
  public static int board2Image = 11;
  public static int menu2Image = 12;
  public static int gfontImage = 13;
  
  // glyph widths for A-Z, '?', '.', '-' and the fallback glyph
  private static final int[] charWidths =
  { 9, 9, 9, 9, 7, 7, 9, 9, 4, 8, 10, 7, 14, 10, 9, 9, 9, 9, 7, 10, 9, 9, 14, 9, 9, 9, 10, 4, 14,
      9 };
  
  public static final Font smallFont =
      Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  public static final Font boldFont =
      Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
  
  /**
   * Sums each upper-cased character's glyph width plus one pixel of spacing, the same advance
   * drawText uses; "AB" gives (9+1) + (9+1) = 20.
   */
  static final int textWidth( String text )
  {
    int width = 0;
    byte[] bytes = text.toUpperCase().getBytes();
    int n = 0;
    for ( int length = bytes.length; n < length; n++ )
    {
      int index = charIndex( bytes[ n ] );
      width += charWidths[ index ] + 1;
    }
    return width;
  }
  
  /**
   * Maps a character to its cell in the glyph strip and to its width entry; digits, spaces and any
   * other character fall back to cell 29.
   */
  static final int charIndex( byte character )
  {
    if ( ( character >= 'A' ) && ( character <= 'Z' ) )
    {
      return character - 'A';
    }
    if ( character == '?' )
    {
      return 26;
    }
    if ( character == '.' )
    {
      return 27;
    }
    if ( character == '-' )
    {
      return 28;
    }
    return 29;
  }
  
  /**
   * Draws each glyph by clipping a 14x12 cell at the pen position and placing the strip so that
   * cell index*14 lands there, then advances the pen by the glyph's width plus 1. Any anchor other
   * than HCENTER or RIGHT draws from x, and the clip is left on the last glyph, so callers must
   * reset it before drawing elsewhere.
   */
  static final void drawText( Graphics graphics, String text, int x,
      int y, int anchor )
  {
    int n = text.length();
    int drawX = x;
    int totalWidth = 0;
    byte[] bytes = text.toUpperCase().getBytes();
    // HCENTER centres the text, RIGHT right-aligns it
    if ( ( anchor == Graphics.HCENTER ) || ( anchor == Graphics.RIGHT ) )
    {
      for ( int i = 0; i < n; i++ )
      {
        int index = charIndex( bytes[ i ] );
        totalWidth += ( charWidths[ index ] + 1 );
      }
      // For example, "AB" (20 wide) centred starts 10 pixels left of x.
      drawX -= ( totalWidth / ( anchor == Graphics.HCENTER ? 2 : 1 ) );
    }
    for ( int i = 0; i < n; i++ )
    {
      int index = charIndex( bytes[ i ] );
      graphics.setClip( drawX, y, 14, 12 );
      graphics.drawImage( images[ gfontImage ], drawX - index * 14, y,
          Graphics.TOP | Graphics.LEFT );
      drawX += ( charWidths[ index ] + 1 );
    }
  }
  
  /**
   * Resets the clip, then draws the text in the current font, first in black (0) one pixel down
   * and right, then in white (0xFFFFFF) at x, y, which gives a drop shadow.
   */
  static final void drawShadowText( Graphics graphics, String text, int x,
      int y, int anchor )
  {
    graphics.setClip( 0, 0, 240, 320 );
    
    graphics.setColor( 0 );
    graphics.drawString( text, x + 1, y + 1, anchor );
    
    graphics.setColor( 16777215 );
    graphics.drawString( text, x, y, anchor );
  }
  
  /**
   * Must run before any other image method, since they all index the images array.
   */
  public static final void initImages()
  {
    images = new Image[ imagePaths.length ];
    clearImages();
  }
  
  /**
   * Loads only an empty slot, so repeated calls are cheap; a failed load leaves the slot null,
   * which the draw and size methods treat as absent.
   */
  public static final void loadImage( int index )
  {
    try
    {
      if ( images[ index ] == null )
      {
        images[ index ] = Image.createImage( imagePaths[ index ] );
      }
    }
    catch ( Exception ignore )
    {
    }
  }
  
  /**
   * Drops every reference so that images not needed by the next screen can be reclaimed.
   */
  public static final void clearImages()
  {
    int i = 0;
    for ( int count = imagePaths.length; i < count; i++ )
    {
      images[ i ] = null;
    }
  }
  
  public static final void drawImage( Graphics graphics, int index, int x,
      int y, int anchor )
  {
    if ( images[ index ] == null )
    {
      return;
    }
    graphics.drawImage( images[ index ], x, y, anchor );
  }
  
  public static final int getImageWidth( int index )
  {
    if ( images[ index ] == null )
    {
      return 0;
    }
    return images[ index ].getWidth();
  }
  
  public static final int getImageHeight( int index )
  {
    if ( images[ index ] == null )
    {
      return 0;
    }
    return images[ index ].getHeight();
  }
  
  /**
   * Left labels start at x = 1 and right labels end at x = 239, both at y = 307.
   */
  public static final void drawSoftkey( Graphics graphics, String text,
      boolean left )
  {
    if ( left )
    {
      drawText( graphics, text, 1, 307, Graphics.LEFT );
    }
    else
    {
      drawText( graphics, text, 239, 307, Graphics.RIGHT );
    }
  }
  
  /**
   * Only these five slots are filled; every other image stays empty until loadImage is called for
   * it.
   */
  public static final void loadMenuImages()
  {
    clearImages();
    
    try
    {
      loadImage( menuImage );
      loadImage( headerImage );
      loadImage( fontImage );
      loadImage( gfontImage );
      loadImage( numbersImage );
    }
    catch ( Exception ignore )
    {
    }
  }
  
  /**
   * board 0 selects boardImage and any other value selects board2Image.
   */
  public static final void loadGameImages( int board )
  {
    clearImages();
    
    try
    {
      loadImage( board == 0 ? boardImage : board2Image );
      loadImage( numbersImage );
      loadImage( fontImage );
      loadImage( gfontImage );
      loadImage( explosionImage );
    }
    catch ( Exception ignore )
    {
    }
  }
  
  /**
   * Each digit is an 11x14 cell of fontImage, with digit d at offset d*11. After x is decremented,
   * an n-digit number starts n*4 left of it: 25 at x = 101 uses cells at 92 and 103. A value of -1
   * selects cell 10, and -2 selects cell 11.
   */
  public static final void drawNumber( Graphics graphics, int value, int x,
      int y )
  {
    x--;
    // negative values select the special glyphs after the ten digits
    if ( value < 0 )
    {
      graphics.setClip( x, y, 11, 14 );
      graphics.drawImage( images[ fontImage ], x - 11
          * ( 10 + ( value + 1 ) * -1 ), y, Graphics.TOP | Graphics.LEFT );
      graphics.setClip( 0, 0, 240, 320 );
      return;
    }
    
    String digits = String.valueOf( value );
    int n = digits.length();
    for ( int i = 0; i < n; i++ )
    {
      int digitX = x - n * 4 + i * 11;
      // Subtracting '0' from the character gives the digit value 0-9.
      int digit = digits.charAt( i );
      graphics.setClip( digitX, y, 11, 14 );
      graphics.drawImage( images[ fontImage ], digitX - ( digit - '0' ) * 11, y,
          Graphics.TOP | Graphics.LEFT );
    }
    graphics.setClip( 0, 0, 240, 320 );
  }
  
  public static final void drawGrid( Graphics graphics, int top, int columns, int rows )
  {
    drawGridRange( graphics, top, columns, rows, 0 );
  }
  
  /**
   * Rows before firstRow are skipped so that callers can redraw only the lower part of the grid.
   */
  public static final void drawGridRange( Graphics graphics, int top, int columns,
      int rows, int firstRow )
  {
    // Cells are spaced size-1 apart so that neighbours share an edge; the columns are centred on x
    // = 120, and row 0 starts half a cell above top.
    int size = Cell.SIZE - 1;
    for ( int row = firstRow; row < rows; row++ )
    {
      int cellY = top + ( size - 1 ) * row - size / 2;
      for ( int column = 0; column < columns; column++ )
      {
        int cellX = 120 - ( size - 1 ) * columns / 2 + ( size - 1 ) * column;
        graphics.setClip( cellX, cellY, size, size );
        // Every cell shows the same part of numbersImage, taken size*4 across and size down.
        drawImage( graphics, numbersImage, cellX - size * 4, cellY - size,
            Graphics.TOP | Graphics.LEFT );
      }
    }
  }
}
