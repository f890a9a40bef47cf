/*
 * Draws one mode ("depth") of an animation looked up by its label, as a layer. setDepth loads the
 * animation, gives the layer 100 frame units per animation frame, drops the last frame's worth for
 * looping modes, rewinds to frame 0 and flags a batch refresh. isDirty advances the frame by the
 * elapsed count and reports completion, and drawFrame refills the batch once after a depth change,
 * then draws with a tracker seeded by this layer's uid.
 */
package drawable;

import common.Layer;
import common.StateHasher;

import core.NumVector;
import core.ObjVector;

import engine.RenderContext;

public final class Animation2 extends Layer
{
  private ObjVector vector;
  /**
   * Set by setDepth so that the next drawFrame refills the render batch once for the new mode.
   */
  private boolean refreshToken;
  
  
  public Animation2( String name, int mode )
  {
    label = name;
    // a negative mode is stored as is, otherwise the depth is set up
    if( mode < 0 ) depth = mode;
    else setDepth( mode );
  }

  @Override
  protected NumVector getFrameVector( int mode, int pos )
  {
    return getAnimation().getFrameData( mode, pos );
  }  

  @Override
  public void onSetPosition( float x, float y, float z )
  {
    RenderContext.beginLayer();           
    RenderContext.translateLayer( x, y, z );
    
    drawFrame( depth, frame, 0, 0 );
   
    RenderContext.endLayer();         
  }  
  
  public void drawFrame( int depth, int frame, float x, float y )
  {
    engine.Animation2 animation = getAnimation(); 
    
    // The batch is rebuilt only after a depth change, not on every frame.
    if( refreshToken )
    {
      RenderContext.fillBatch( animation, depth, children );
      refreshToken = false;
    }
    
    int pos = computeStep( frame );
    if( pos >= 0 ) animation.setFrameValue( depth, pos );  
    
    // The shared tracker is reset and seeded with uid before each draw so no state from an earlier
    // draw is carried over.
    StateHasher tracker = StateHasher.obtain();
    tracker.reset();
    tracker.push(uid); 
    animation.draw( depth, frame, x, y, tracker, index, scale, children, vector, owner, name );
  }
  
  @Override
  public NumVector getPointVector( int mode, int pos )
  {
    return getAnimation().getBoundsData( mode, pos);
  }  

  @Override
  public void setDepth( int mode )
  {
    super.setDepth( mode );
    refreshToken = true;
    engine.Animation2 animation = engine.Animation2.load( label );

    // generate data for this instance
    frameCount = animation.getFrameCount( mode ) * 100;
    looping = animation.isLooping( mode );
    if( looping && frameCount > 100 ) 
      frameCount -= 100;
    
    frame = 0;
  }
  
  public void setVector( ObjVector vector )
  {
    this.vector = vector;
  }
  
  @Override
  public boolean isDirty()
  {
    dirty = false;
    int inc = currentCount();
    // advance the frame by the elapsed count
    frame += inc;
    index = frame;
    // Looping modes never report dirty; a non-looping mode reports dirty once frame reaches
    // frameCount.
    if( frame >= frameCount && !looping ) dirty = true;
    return dirty;
  }
  
  public engine.Animation2 getAnimation()
  {
    return engine.Animation2.load( label );
  }

  public ObjVector getVector()
  {
    return vector;
  }  
  
  @Override
  public String toString()
  {
    return "Animation "+label+" : "+depth;
  }
}
