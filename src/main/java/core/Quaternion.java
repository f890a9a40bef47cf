package core;

/**
 * Fields are public and mutable. A new instance is the identity rotation (0, 0, 0, 1).
 */
public final class Quaternion implements Cloneable
{
  public float x, y, z, w;  

  public Quaternion()
  {
    x = y = z = 0;
    w = 1;
  }
  
  public Quaternion( Quaternion q )
  {
    x = q.x;
    y = q.y;
    z = q.z;
    w = q.w;          
  }
  
  /**
   * Starts at q0 and moves toward q1 by t. The result is normalized.
   */
  public Quaternion(Quaternion q0, Quaternion q1, float t)
  {
    set(q0);
    nlerp(q1, t);
  }
 
  public float dot(Quaternion q) 
  {
    float dot = w * q.w + x * q.x + y * q.y + z * q.z;
    return dot;
  }
  
  //Creates a quaternion from the supplied angle and axis. 
  public Quaternion fromAngleNormalAxis(float angle, float vx, float vy, float vz)
  {
    // A zero axis gives the identity instead of an all-zero quaternion. Any other axis is used as
    // given, so it must already be unit length.
    if (vx == 0.0f && vy == 0.0f && vz == 0.0f) 
    {
      loadIdentity();
    }
    else 
    {
      // Half angle in radians. For example, angle = PI gives w = 0 and s = 1, so (x, y, z) equals
      // the axis.
      double rad = 0.5f * angle;
      float s = (float)Math.sin(rad);
      w = (float)Math.cos(rad);
      x = s * vx;
      y = s * vy;
      z = s * vz;
    }
    return this;
  }
  
  //Creates a quaternion that rotates in three axes. 
  public Quaternion fromAngles(float xAngle, float yAngle, float zAngle) 
  {
    //put the rotation in one Quaternion:
    
    float fSinPitch = (float)Math.sin(0.5f * zAngle),
      fCosPitch = (float)Math.cos(0.5f * zAngle),
      fSinYaw = (float)Math.sin(0.5f * yAngle),
      fCosYaw = (float)Math.cos(0.5f * yAngle),
      fSinRoll = (float)Math.sin(0.5f * xAngle),
      fCosRoll = (float)Math.cos(0.5f * xAngle);

    float fCosPitchCosYaw = fCosPitch*fCosYaw;
    float fSinPitchSinYaw = fSinPitch*fSinYaw;
      
    float fCosPitchSinYaw = fCosPitch*fSinYaw;
    float fSinPitchCosYaw = fSinPitch*fCosYaw;
      
    // The three half-angle rotations about x, y and z are combined into one product. It is
    // normalized afterwards to absorb float rounding.
    x = fCosPitchCosYaw * fSinRoll - fSinPitchSinYaw * fCosRoll;
    y = fCosPitchSinYaw * fCosRoll + fSinPitchCosYaw * fSinRoll;
    z = fSinPitchCosYaw * fCosRoll - fCosPitchSinYaw * fSinRoll;
    w = fCosPitchCosYaw * fCosRoll + fSinPitchSinYaw * fSinRoll;

    normalize();

    return this;
  }
  
  //Sets the quaternion to its identity.
  public void loadIdentity() 
  {
    x = y = z = 0.0f;
    w = 1.0f;
  }
  
  //Nlerp linearly interpolates from the current rotation to the provided end rotation by the provided change value and normalizes the result. 
  //nlerp is much faster than slerp, but the trade off is that the speed of the rotation is not constant.
  public void nlerp(Quaternion end, float changeAmnt)
  {
    float dot = dot(end);
    // changeAmnt 0 keeps this rotation, and changeAmnt 1 reaches end.
    float inverse = 1.0f - changeAmnt;

    // q and -q are the same rotation. A negative dot means end lies in the far hemisphere, so end
    // is negated to blend along the shorter arc.
    if (dot < 0.0f) 
    {
      x = inverse * x - changeAmnt * end.x;
      y = inverse * y - changeAmnt * end.y;
      z = inverse * z - changeAmnt * end.z;
      w = inverse * w - changeAmnt * end.w;
    } 
    else 
    {
      x = inverse * x + changeAmnt * end.x;
      y = inverse * y + changeAmnt * end.y;
      z = inverse * z + changeAmnt * end.z;
      w = inverse * w + changeAmnt * end.w;
    }
    normalize();
  }

  public float norm()
  {
    // This is the squared length, which is 1 for a unit quaternion.
    float norm = w * w + x * x + y * y + z * z;
    return norm;
  }

  //Normalizes the quaternion.
  public Quaternion normalize()
  {
    // A zero quaternion has norm 0, so every component becomes non-finite here.
    float n = (float)(1.0 / Math.sqrt(norm()));
    x *= n;
    y *= n;
    z *= n;
    w *= n;
    return this;
  }
  
  public Quaternion set(float x, float y, float z, float w)
  {
    this.x = x;
    this.y = y;
    this.z = z;
    this.w = w;
    return this;
  }
  
  public Quaternion set(Quaternion q)
  {
    x = q.x;
    y = q.y;
    z = q.z;
    w = q.w;
    return this;
  }
  
  //Using this quaternion, creates a rotation matrix. 
  //Normalized quaternions work best. Non-normalized quaternions may have undesirable scaling effects.
  public Matrix4 toRotationMatrix(Matrix4 matrix)
  {
    float norm = norm();
    // we explicitly test norm against one here, saving a division
    // at the cost of a test and branch.
    float s = (norm == 1f) ? 2f : (norm > 0f) ? 2f / norm : 0;

    // compute xs/ys/zs first to save 6 multiplications, since xs/ys/zs
    // will be used 2-4 times each.
    float xs = x * s;
    float ys = y * s;
    float zs = z * s;
    float xx = x * xs;
    float xy = x * ys;
    float xz = x * zs;
    float xw = w * xs;
    float yy = y * ys;
    float yz = y * zs;
    float yw = w * ys;
    float zz = z * zs;
    float zw = w * zs;

    // using s=2/norm (instead of 1/norm) saves 9 multiplications by 2 here
    matrix.m00 = 1 - (yy + zz);
    matrix.m01 = xy - zw;
    matrix.m02 = xz + yw;
    matrix.m10 = xy + zw;
    matrix.m11 = 1 - (xx + zz);
    matrix.m12 = yz - xw;
    matrix.m20 = xz - yw;
    matrix.m21 = yz + xw;
    matrix.m22 = 1 - (xx + yy);
    
    return matrix;
  }

  @Override
  public String toString() 
  {
    return new StringBuffer().append('(').append(x).append(',').append(y).append(',').
    append(z).append(',').append(w).append(')').toString();
  }
}
