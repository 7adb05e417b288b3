/*
 * Shows timed popups for a GameState, one at a time and oldest first. push() queues a kind.
 * update(), called repeatedly, starts the next queued popup when none is showing, loading its
 * image and text lines, then expires it after its kind's duration and tells the owner through
 * popupFinished(). draw() hands the drawing to the owner's drawPopup(), and dismiss() ends a
 * showing popup early.
 */
package com.Belbeto.audio;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class MessagePopup
{
  private GameState owner;
  /**
   * -1 means no popup is showing; otherwise it holds the milliseconds since startTime as of the
   * last update().
   */
  private long elapsed = -1L;
  private long startTime = 0L;
  
  private int kind = 0;
  /**
   * Display time in milliseconds for each kind from 0 to 6.
   */
  private final int[] durations =
  { 2000, 2000, 3000, 2000, 2000, 3000, 1200 };
  
  private Stack queue = null;
  
  MessagePopup( GameState gameState )
  {
    queue = new Stack();
    
    owner = gameState;
    
    elapsed = -1L;
  }
  
  private static final class Step
  {
    int kind;
    
    Step( int kind )
    {
      this.kind = kind;
    }
  }
  
  private void showNext()
  {
    if ( elapsed >= 0L )
    {
      return;
    }
    if ( queue.empty() )
    {
      return;
    }
    
    this.kind = ( (Step) this.queue.pop() ).kind;
    
    this.startTime = System.currentTimeMillis();
    elapsed = 0L;
    
    switch ( this.kind )
    {
      case 0 :
      {
        GameGraphics.loadImage( GameGraphics.menu2Image );
        lines = new String[ 2 ];
        lines[ 0 ] = "Wrong number";
        lines[ 1 ] = "End of turn";
        break;
      }
      
      case 1 :
      {
        GameGraphics.loadImage( GameGraphics.menu2Image );
        lines = new String[ 3 ];
        lines[ 0 ] = "No more";
        lines[ 1 ] = "numbers";
        lines[ 2 ] = "End of turn";
        break;
        
      }
      
      case 3 :
      {
        GameGraphics.loadImage( GameGraphics.startImage );
        break;
      }
      
      case 4 :
      {
        GameGraphics.loadImage( GameGraphics.clearImage );
        break;
      }
    
    }
  }
  
  public final void push( int kind )
  {
    // new popups go to the bottom so pop() returns the oldest one
    this.queue.insertElementAt( new Step( kind ), 0 );
  }
  
  private void expire()
  {
    elapsed = -1L;
    owner.popupFinished( kind );
  }
  
  /**
   * Returns true only when a popup was showing and has been ended here, which also notifies the
   * owner.
   */
  public final boolean dismiss()
  {
    if ( ( this.elapsed >= this.durations[ this.kind ] ) || ( this.elapsed < 0L ) )
    {
      return false;
    }
    
    expire();
    
    return true;
  }
  
  final void draw( Graphics graphics )
  {
    if ( ( this.elapsed >= this.durations[ this.kind ] ) || ( this.elapsed < 0L ) )
    {
      return;
    }
    
    this.owner.drawPopup( graphics, this.kind );
  }
  
  private String[] lines = new String[ 0 ];
  
  public final String[] getLines()
  {
    return lines;
  }
  
  /**
   * Computed from the clock, unlike elapsed, so it keeps growing after the popup has expired.
   */
  public final long getElapsed()
  {
    return System.currentTimeMillis() - this.startTime;
  }
  
  public final void update()
  {
    showNext();
    if ( this.elapsed < 0L )
    {
      return;
    }
    
    this.elapsed = ( System.currentTimeMillis() - this.startTime );
    if ( this.elapsed >= this.durations[ this.kind ] )
    {
      expire();
    }
  }
  
  public final boolean isShowing()
  {
    return ( this.elapsed < this.durations[ this.kind ] ) && ( this.elapsed >= 0L );
  }
  
  /**
   * False only while a popup of kind 0 to 4 is showing; kinds 5 and 6, or no popup, give true.
   */
  public final boolean isReady()
  {
    if ( isShowing() )
    {
      switch ( this.kind )
      {
        case 0 :
        case 1 :
        case 2 :
        case 3 :
        case 4 :
          return false;
        case 5 :
        case 6 :
      }
    }
    
    return true;
  }
}
