/*
 * Touch button that maps five input states onto depths of an optional Animation2 and hit-tests
 * touches against a rectangle in its own coordinates. render must run first each frame: it records
 * the world matrix, whether the layer is locked, the clip rectangle and the full-frame flag, and
 * it sets pending. handleInput then uses those values to test hits and advance the state. Static
 * fields are shared by every button, so only one button at a time is the active one, held in
 * pendingButton. pollTouch finishes releases and clears that button once the touch lifts.
 */
package drawable;

import core.Matrix4;
import core.NumVector;
import core.Vector3;

import engine.GsManager;
import engine.RenderContext;
import engine.ScriptSettings;
import engine.ShaderException;
import engine.TouchInput;

import math.Occluder;
import math.Ray;

import java.util.Arrays;

final public class Button2
{
  /**
   * Static state shared by all buttons: the debug flag, the label and type used by size-based
   * constructors, the one active button, and a request to reset touch input on the next poll.
   */
  private static boolean debugToken;
  private static String pendingLabel;
  private static int pendingFrame;
  private static Button2 pendingButton;
  private static boolean pendingRelease;
  
  /**
   * Scratch objects reused by every hit test so that no allocation happens per touch.
   */
  private static Vector3 corner0 = new Vector3();
  private static Vector3 corner1 = new Vector3();
  private static Vector3 corner2 = new Vector3();
  private static Vector3 corner3 = new Vector3();
  private static Ray ray = new Ray();
  private static Vector3 point = new Vector3();
  private static Matrix4 inverse = new Matrix4();
  
  /**
   * Maps a state (0 to 4) to an animation depth; for example, with type 3, state 1 shows depth 1,
   * state 3 shows depth 2 and every other state shows depth 0.
   */
  private int[] frameIndex;

  private boolean cullingToken;
  /**
   * Depth currently applied; applyState compares against it so repeated states cost nothing.
   */
  private int buttonState;
  private Matrix4 transform = new Matrix4();
  /**
   * Rectangle as x, y, width, height in button coordinates.
   */
  private int[] area = new int[ 4 ];
  private float[] clipData = new float[ 4 ];
  /**
   * State reported by handleInput; 3 marks a release and is cleared after it has been reported
   * once.
   */
  private int queuedState = 0;
  private boolean initializing = true;
  private Animation2 animation;
  private boolean fullFrame;
  
  /**
   * Call once per input poll; a pending release from the previous poll resets touch input here,
   * and a lifted touch releases the active button.
   */
  public static void pollTouch()
  {
    debugToken = ScriptSettings.getBol( "Touch" );
    
    if( pendingRelease )
    {
      TouchInput.reset();
      pendingRelease = false;
    }
    
    if( TouchInput.getPrimaryState() == 0 )
    {
      if( pendingButton != null )
      {
        // setState(0) on a pressed button queues state 3 and sets pendingRelease again, so the
        // reset happens on the following poll.
        pendingButton.setState( 0 );
        pendingButton = null;
        TouchInput.reset();
      }
    }
  }
  
  private void buildStateFrames( int type )
  {
    // Any other type leaves frameIndex as it was.
    switch( type )
    {
      case 1: frameIndex = new int[]{ 0, 0, 0, 0, 0 }; break;
      case 2: frameIndex = new int[]{ 0, 1, 0, 0, 0 }; break;
      case 3: frameIndex = new int[]{ 0, 1, 0, 2, 0 }; break;
      case 4: frameIndex = new int[]{ 0, 1, 0, 2, 3 }; break;
    }
  }
  
  /**
   * Sets the animation and frame type used by buttons created from a size.
   */
  public static void setPendingArea( String label, int frame )
  {
    pendingLabel = label;
    pendingFrame = frame;
  }

  /**
   * The two arguments become the width and height, and the origin is derived from them and the
   * type; the pending label and frame type apply if setPendingArea was called before.
   */
  public Button2( int x, int y, int type )
  {
    area[ 0 ] = (int)engine.ImageSprite.horizontalOffset( type, x );
    area[ 1 ] = (int)engine.ImageSprite.verticalOffset( type, y );
    area[ 2 ] = x;
    area[ 3 ] = y;
    
    if( pendingLabel != null )
    {
      animation = new Animation2( pendingLabel, -1 );
      animation.setDepth( 0 );
      buildStateFrames( pendingFrame );
    }
    else
    {
      buildStateFrames( 4 );
    }
  }
  
  public Button2( String label, int type )
  {
    animation = new Animation2( label, -1 );
    animation.setDepth( 0 );
   
    // retrieve bounds 
    NumVector vector = animation.getPointVector( 0, 0 );
    if( vector.size() < 5 ) throw new ShaderException( "Area is undefined "+label );
    // Entry 0 of the point vector is skipped; entries 1 to 4 are x, y, width and height.
    for( int i = 1; i < 5; i++ ) area[ i - 1 ] = vector.get( i );

    buildStateFrames( type );
  }

  /**
   * Casts a ray through the touch point using the recorded transform and tests it against the two
   * triangles of the rectangle, with y negated; mode widens every side by 24.
   */
  private boolean hitTestButton( boolean mode, float mx, float my )
  {
    ray.computeRay( RenderContext.getViewMatrix(), transform, GsManager.getViewport(), mx, my );
    
    int inset = 24, padding = 24;
    
    // the area is enlarged on each side when requested
    int extraX = mode ? padding : 0;
    int extraY = mode ? inset : 0;
    
    corner0.set( area[ 0 ] - extraX, -area[ 1 ] + extraY, 0 );
    corner1.set( area[ 0 ] - extraX, -( area[ 1 ] + area[ 3 ] ) - extraY, 0 );
    corner2.set( area[ 0 ] + area[ 2 ] + extraX, -( area[ 1 ] + area[ 3 ] ) - extraY, 0 );
    corner3.set( area[ 0 ] + area[ 2 ] + extraX, -area[ 1 ] + extraY, 0 );
 
    if( fullFrame )
    {
      // shift all corners so that the lower edge lies at y = 0
      float offset = corner1.y;
      
      corner0.y -= offset;
      corner1.y -= offset;
      corner2.y -= offset;
      corner3.y -= offset;
    }
    
    if( ray.intersectTriangle( corner0, corner1, corner2, null ) ) return true;
    return ray.intersectTriangle( corner0, corner2, corner3, null );
 }

  public static Button2 getActive()
  {
    return pendingButton;
  }

  /**
   * A release (mode 0) while pressed (1 or 2) becomes state 3, so the caller sees the release once
   * before the button returns to 0.
   */
  private void setState( int mode )
  {
    if( mode == 0 )
    {
      // a release while pressed switches to state 3 first
      if( queuedState == 1 || queuedState == 2 )
      {
        applyState( 3 );
        queuedState = 3;
        pendingRelease = true; // touch input is reset on the next poll
        return;
      }
    }

    applyState( mode );  
    queuedState = mode;  
  }

  /**
   * Maps the touch point into button coordinates and tests it against the rectangle, widened by 24
   * on each side when mode is true.
   */
  private boolean containsPoint( boolean mode, float mx, float my )
  {
    if( !mode )
    {
      // The clip rectangle is only applied to the unwidened test and only when its width and
      // height are both positive.
      if( clipData[ 2 ] > 0 && clipData[ 3 ] > 0 ) 
      {
        if( mx < clipData[ 0 ] 
          || mx > clipData[ 0 ] + clipData[ 2 ] 
          || my < clipData[ 1 ] 
          || my > clipData[ 1 ] + clipData[ 3 ] ) return false;          
      }
    }

    float tx, ty;
    // With no rotation or shear terms, a scale-and-translate division replaces the full inverse;
    // for example, m00 2 and m03 10 map x 30 to 30/2 - 10/2 = 10.
    if( transform.m01 != 0 || transform.m10 != 0 || transform.m12 != 0 || transform.m21 != 0 )
    {
      inverse.fromMatrix( transform );
      inverse.invert();
      inverse.transform( point.set( mx, my, 0 ) );
      tx = point.x;
      ty = point.y;
    }
    else
    {
      tx = mx / transform.m00 - transform.m03 / transform.m00;
      ty = my / transform.m11 - transform.m13 / transform.m11;
    }

    int inset = 24, padding = 24;

    // the area is enlarged on each side when requested
    int extraX = mode ? padding : 0;
    int extraY = mode ? inset : 0;
 
    return tx > area[ 0 ] - extraX && tx < area[ 0 ] + area[ 2 ] + extraX &&
        ty > area[ 1 ] - extraY && ty < area[ 1 ] + area[ 3 ] + extraY;
  }
  
  /**
   * Forces the active button back to state 0 and clears it.
   */
  public static void releaseActive()
  {
    if( pendingButton != null ) pendingButton.release(); 
    pendingButton = null;
  }

  private void applyState( int mode )
  {
    // When two states map to the same depth this returns early, so initializing stays true until a
    // depth actually changes.
    if( buttonState == frameIndex[ mode ] ) return;
    buttonState = frameIndex[ mode ];

    if( animation == null ) return;

    animation.setDepth( buttonState );
    
    // Returning to idle after the first change jumps to the last frame instead of replaying the
    // transition.
    if( mode == 0 ) if( !initializing ) // - on first rendering, avoid transitioning button to IDLE state
    {
      animation.setFrame( animation.frameCount - 1 ); // jump to final frame
    }
    
    initializing = false;
  }

  private boolean checkHit( boolean mode )
  {
    float mx = TouchInput.getPrimaryX();
    float my = TouchInput.getPrimaryY();

    // outside a locked layer the hit test is done with a ray
    if( !cullingToken ) 
    {
      return hitTestButton( mode, mx, my );
    }
    else return containsPoint( mode, mx, my );    
  }

  /**
   * Reports state 3 only once and then resets it to 0.
   */
  private int consumeState()
  {
    int result = queuedState;
    if( queuedState == 3 ) queuedState = 0;
    return result;
  }

  private void drawDebug()
  {
    // The colour index comes from the scaled size; for example, width 100 at scale 1 gives (100 -
    // 48)/24 = 2, height 60 gives 12/24 = 0, and the smaller index 0 picks red.
    Vector3 scale = RenderContext.getModelViewMatrix().getScale();
    start: { // determine which size of full translucent button to draw under touch bounds
      float baseDistance = (float)area[ 2 ] * scale.x - 48f;
      int index = Math.min( 3, Math.max( (int)baseDistance / 24, 0) );
      float baseAngle = (float)area[ 3 ] * scale.y - 48f;
      int index2 = Math.min( 3, Math.max( (int)baseAngle / 24, 0) );
      
      index = Math.min( index, index2 );
      switch( index ) 
      {
        case 0: RenderContext.pushScaledColor( 255, 0, 0, 0.5f ); break;
        case 1: RenderContext.pushScaledColor( 0, 255, 0, 0.5f ); break;
        case 2: RenderContext.pushScaledColor( 0, 0, 255, 0.5f ); break;
        case 3: RenderContext.pushScaledColor( 255, 255, 255, 0.5f ); break;
      }
    } 
    RenderContext.drawRect( area[ 0 ], area[ 1 ], area[ 2 ], area[ 3 ], true );
    RenderContext.popMatrix();
  }
  
  /**
   * Draw the button and record the transform used for later hit tests.
   */
  public void render( float ofx, float ofy, boolean mode )
  {
    // A release that has not been reported is dropped at draw time.
    if( queuedState == 3 ) queuedState = 0;
    
    boolean jitter = ofx != 0 || ofy != 0;
    if( jitter )
    {
      RenderContext.beginLayer();
      RenderContext.translateLayer( ofx, ofy, 0 );
    }
    
    // read state data for later UI test
    transform.fromMatrix( RenderContext.getWorldMatrix() );
    cullingToken = RenderContext.isLayerLocked();
    fullFrame = mode;
    
    // handleInput returns 0 until render has run at least once, because the hit test needs the
    // recorded transform.
    pending = true;
    if( cullingToken ) RenderContext.copyClipRects(clipData);
    
    if( animation != null ) animation.drawFrame( animation.depth, animation.frame, 0, 0 );

    if( debugToken ) drawDebug();
    
    // restore any offsets to the modelview matrix
    if( jitter ) RenderContext.endLayer();
  }
  
  public void setAnimation( Animation2 animation )
  {
    this.animation = animation;
    animation.setDepth( 0 );
    animation.setFrame( 0 );
  }

  private boolean pending;
  private boolean selected;
  
  /**
   * Selecting shows state 4 and deselecting goes through setState(0); either way the button stops
   * being the active one.
   */
  public void setSelected( boolean mode )
  {
    if( selected == mode ) return;
    
    selected = mode;
    setState( mode ? 4 : 0 );
    if( pendingButton == this ) pendingButton = null;
  }
  
  /**
   * Updates the button state from touch input and returns the resulting state.
   */
  public int handleInput( boolean mode )
  {
    // With no animation, a finished animation or frameCount 1, an idle button is forced back to
    // state 0.
    if( animation == null || animation.isDirty() || animation.frameCount == 1 )
    {
      if( queuedState == 0 ) applyState( 0 );
    }    
    
    if( !pending ) return 0;
    
    // A new press is only taken when no other button is active; a hit with the unwidened area
    // makes this the active button and shows state 1.
    if( !selected && pendingButton == null && mode )
    {
      if( TouchInput.getPrimaryState() == 1 )
      {
        if( checkHit( false ) ) 
        {
          setState( 1 );
          pendingButton = this;
          Occluder.clearPool();
        }
      }
      
      return consumeState();
    }
    
    // Buttons other than the active one only report their queued state.
    if( pendingButton != this ) return consumeState();
    
    // assumes that pending active button was set by touch down
    if( !mode || queuedState == 3 ) return consumeState();
    
    // While the touch moves, a pressed button stays at 2 inside the widened area and drops to 0
    // outside it, and an unpressed active button returns to 1 when the touch comes back inside.
    if( TouchInput.getPrimaryState() == 2 )
    { 
      boolean hold = false;
      
      if( queuedState == 1 || queuedState == 2 )
      {
        if( checkHit( true ) )
        {
          queuedState = 2;
        }
        else
        {
          hold = true;
          queuedState = 0;
        }
      }
      else
      {
        if( checkHit( true ) )
        {
          queuedState = 1;
          hold = true;
        }
      }
      
      // Only changes to 0 or 1 are applied here, so staying at 2 leaves the animation depth as it
      // is.
      if( hold ) setState( queuedState );
    }
    
    return consumeState();
  }
  
  /**
   * Provides a mode for forcing button to stop animating image transition, and 
   * constrain it to image 0.
   */
  public void release()
  {
    // Sets the depth directly instead of calling setState, so no release state 3 is queued.
    applyState( 0 );
    queuedState = 0;
    if( pendingButton == this ) pendingButton = null;
  }
  
  public Animation2 getAnimation()
  {
    return animation;
  }
  
  @Override
  public String toString()
  {
    return "Button "+Arrays.toString( area );
  }
  
}
