/*
 * Draws one mode ("depth") of a composite looked up by its label, as a layer, with the same frame
 * timing as the animation layer: 100 units per frame, less one frame's worth for looping modes,
 * advanced in isDirty. The complete flag decides whether a depth change refills the render batch.
 * onSetPosition turns rendering readiness off around the draw of an invisible layer, and drawFrame
 * sets an occluder context from shape and data for the duration of the composite's draw.
 */
package drawable;

import common.Layer;
import common.StateHasher;

import core.NumVector;

import engine.RenderContext;
import math.Occluder;

public final class Composite extends Layer
{
  private boolean refreshToken;
  /**
   * When false, the batch is never refilled, even after setDepth sets refreshToken.
   */
  private boolean complete;
  
  public Composite( String name, int mode, boolean preference )
  {            
    label = name;
    complete = preference;
    // a negative mode is stored as is, otherwise the depth is set up
    if( mode < 0 ) depth = mode;
    else setDepth( mode );    
  }
  
  @Override
  protected NumVector getFrameVector( int mode, int pos )
  {
    return getComposite().getFrameData( mode, pos );
  }  

  @Override
  public void onSetPosition( float x, float y, float z )
  {
    // Readiness is turned off around the draw when the layer is invisible and restored afterwards.
    if( !visible ) RenderContext.setReady( false );

    drawFrame( depth, frame, x, y, z );
    
    if( !visible ) RenderContext.setReady( true );
  }
  
  public void drawFrame( int depth, int frame, float x, float y, float z )
  {
    engine.Composite composite = getComposite();
 
    if( complete )
    {
      if( refreshToken )
      {
        RenderContext.fillBatch( composite, depth, children );
        refreshToken = false;
      }
    }
    
    int pos = computeStep( frame );
    if( pos >= 0 ) composite.setOffset( depth, pos );
    
    // The occluder context is set only around this draw and reset right after it, so other layers
    // do not see it.
    if( shape != null ) Occluder.setContext( shape, data, composite );
    
    StateHasher tracker = StateHasher.obtain();
    tracker.reset();
    tracker.push(uid);
    composite.draw( depth, frame, x, y , z, tracker, index, scale, children, owner, name );    
    
    if( shape != null ) Occluder.reset();
  }
  
  
  @Override
  public NumVector getPointVector( int mode, int pos )
  {
    return getComposite().getOutlineData( mode, pos );
  }    

  @Override
  public void setDepth( int mode )
  {
    super.setDepth( mode );
    refreshToken = true;
    engine.Composite composite = engine.Composite.load( label );
    // generate data for this instance
    frameCount = composite.getFrameCount( mode ) * 100;
    looping = composite.isLooping( mode );
    if( looping && frameCount > 100 ) 
      frameCount -= 100;
    
    frame = 0;
  }

  @Override
  public boolean isDirty()
  {
    dirty = false;
    // advance the frame by the elapsed count
    int inc = currentCount();
    frame += inc;
    index = frame;
    // Only a non-looping mode can report dirty, once frame reaches frameCount.
    if( frame >= frameCount && !looping ) dirty = true;
    return dirty;
  }

  public engine.Composite getComposite()
  {
    return engine.Composite.load( label );
  }

  @Override
  public String toString()
  {
    return "Composite "+label+" : "+depth;
  }


}
