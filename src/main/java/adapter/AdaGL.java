/*
 * Wraps Android's GLES20 API in one stateful helper that rendering code draws through. It keeps a
 * view, view-model and projection matrix, per-slot uniform values (color, four-float args, extra
 * matrices) and blend, cull and depth-test modes. Changes are recorded as dirty flags and pushed
 * to GL in checkStateApply, which both draw calls run first. Uniform locations are looked up once
 * per program in createProgram, and setProgram swaps them in and marks everything dirty. Most
 * other methods pass straight through to GLES20, with the AGL_ constants supplying the enum
 * values.
 */
package adapter;

import android.opengl.GLES20;

import core.Matrix4;
import core.Program;
import core.Quaternion;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Every GLES20 call needs a GL context current on the calling thread, so an instance must be used
 * on the rendering thread. That includes its constructor, which queries extensions and sets the
 * viewport.
 */
public final class AdaGL {
	
	/**
	 * Limits shared by the uniform-name tables, Location and the per-instance value arrays. Names
	 * are built as prefix plus index, so MaxTextures of 8 yields uni_Texture0 through
	 * uni_Texture7, and raising a limit adds lookups for the next names.
	 */
	public final static int MaxTextures = 8;
	public final static int MaxArgs = 6;	
	public final static int MaxMats = 4;
	
	/**
	 * Named OpenGL ES enum values, passed unchanged to GLES20. Several names share a value, for
	 * example AGL_BLEND_EQUATION and AGL_BLEND_EQUATION_RGB. AGL_FALSE, AGL_NONE, AGL_NO_ERROR and
	 * AGL_ZERO are all 0.
	 */
	public final static int AGL_3DC_X_AMD = 0x87F9;
	public final static int AGL_3DC_XY_AMD = 0x87FA;
	public final static int AGL_ACTIVE_ATTRIBUTES = 0x8B89;
	public final static int AGL_ACTIVE_ATTRIBUTE_MAX_LENGTH = 0x8B8A;
	public final static int AGL_ACTIVE_TEXTURE = 0x84E0;
	public final static int AGL_ACTIVE_UNIFORMS = 0x8B86;
	public final static int AGL_ACTIVE_UNIFORM_MAX_LENGTH = 0x8B87;
	public final static int AGL_ALIASED_LINE_WIDTH_RANGE = 0x846E;
	public final static int AGL_ALIASED_POINT_SIZE_RANGE = 0x846D;
	public final static int AGL_ALPHA = 0x1906;
	public final static int AGL_ALPHA_BITS = 0x0D55;
	public final static int AGL_ALWAYS = 0x0207;
	public final static int AGL_ARRAY_BUFFER = 0x8892;
	public final static int AGL_ARRAY_BUFFER_BINDING = 0x8894;
	public final static int AGL_ATTACHED_SHADERS = 0x8B85;
	public final static int AGL_BACK = 0x0405;
	public final static int AGL_BLEND = 0x0BE2;
	public final static int AGL_BLEND_COLOR = 0x8005;
	public final static int AGL_BLEND_DST_ALPHA = 0x80CA;
	public final static int AGL_BLEND_DST_RGB = 0x80C8;
	public final static int AGL_BLEND_EQUATION = 0x8009;
	public final static int AGL_BLEND_EQUATION_ALPHA = 0x883D;
	public final static int AGL_BLEND_EQUATION_RGB = 0x8009;
	public final static int AGL_BLEND_SRC_ALPHA = 0x80CB;
	public final static int AGL_BLEND_SRC_RGB = 0x80C9;
	public final static int AGL_BLUE_BITS = 0x0D54;
	public final static int AGL_BOOL = 0x8B56;
	public final static int AGL_BOOL_VEC2 = 0x8B57;
	public final static int AGL_BOOL_VEC3 = 0x8B58;
	public final static int AGL_BOOL_VEC4 = 0x8B59;
	public final static int AGL_BUFFER_SIZE = 0x8764;
	public final static int AGL_BUFFER_USAGE = 0x8765;
	public final static int AGL_BYTE = 0x1400;
	public final static int AGL_CCW = 0x0901;
	public final static int AGL_CLAMP_TO_EDGE = 0x812F;
	public final static int AGL_COLOR_ATTACHMENT0 = 0x8CE0;
	public final static int AGL_COLOR_BUFFER_BIT = 0x00004000;
	public final static int AGL_COLOR_CLEAR_VALUE = 0x0C22;
	public final static int AGL_COLOR_WRITEMASK = 0x0C23;
	public final static int AGL_COMPILE_STATUS = 0x8B81;
	public final static int AGL_COMPRESSED_RGBA_ASTC_4x4 = 0x93B0;
	public final static int AGL_COMPRESSED_RGBA_ASTC_5x5 = 0x93B2;
	public final static int AGL_COMPRESSED_TEXTURE_FORMATS = 0x86A3;
	public final static int AGL_CONSTANT_ALPHA = 0x8003;
	public final static int AGL_CONSTANT_COLOR = 0x8001;
	public final static int AGL_CULL_FACE = 0x0B44;
	public final static int AGL_CULL_FACE_MODE = 0x0B45;
	public final static int AGL_CURRENT_PROGRAM = 0x8B8D;
	public final static int AGL_CURRENT_VERTEX_ATTRIB = 0x8626;
	public final static int AGL_CW = 0x0900;
	public final static int AGL_DECR = 0x1E03;
	public final static int AGL_DECR_WRAP = 0x8508;
	public final static int AGL_DELETE_STATUS = 0x8B80;
	public final static int AGL_DEPTH_ATTACHMENT = 0x8D00;
	public final static int AGL_DEPTH_BITS = 0x0D56;
	public final static int AGL_DEPTH_BUFFER_BIT = 0x00000100;
	public final static int AGL_DEPTH_CLEAR_VALUE = 0x0B73;
	public final static int AGL_DEPTH_COMPONENT = 0x1902;
	public final static int AGL_DEPTH_COMPONENT16 = 0x81A5;
	public final static int AGL_DEPTH_FUNC = 0x0B74;
	public final static int AGL_DEPTH_RANGE = 0x0B70;
	public final static int AGL_DEPTH_STENCIL_ATTACHMENT = 0x821A;
	public final static int AGL_DEPTH_TEST = 0x0B71;
	public final static int AGL_DEPTH_WRITEMASK = 0x0B72;
	public final static int AGL_DITHER = 0x0BD0;
	public final static int AGL_DONT_CARE = 0x1100;
	public final static int AGL_DST_ALPHA = 0x0304;
	public final static int AGL_DST_COLOR = 0x0306;
	public final static int AGL_DYNAMIC_DRAW = 0x88E8;
	public final static int AGL_ELEMENT_ARRAY_BUFFER = 0x8893;
	public final static int AGL_ELEMENT_ARRAY_BUFFER_BINDING = 0x8895;
	public final static int AGL_EQUAL = 0x0202;
	public final static int AGL_EXTENSIONS = 0x1F03;
	public final static int AGL_FALSE = 0;
	public final static int AGL_FASTEST = 0x1101;
	public final static int AGL_FIXED = 0x140C;
	public final static int AGL_FLOAT = 0x1406;
	public final static int AGL_FLOAT_MAT2 = 0x8B5A;
	public final static int AGL_FLOAT_MAT3 = 0x8B5B;
	public final static int AGL_FLOAT_MAT4 = 0x8B5C;
	public final static int AGL_FLOAT_VEC2 = 0x8B50;
	public final static int AGL_FLOAT_VEC3 = 0x8B51;
	public final static int AGL_FLOAT_VEC4 = 0x8B52;
	public final static int AGL_FRAGMENT_SHADER = 0x8B30;
	public final static int AGL_FRAMEBUFFER = 0x8D40;
	public final static int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME = 0x8CD1;
	public final static int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE = 0x8CD0;
	public final static int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE = 0x8CD3;
	public final static int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL = 0x8CD2;
	public final static int AGL_FRAMEBUFFER_BINDING = 0x8CA6;
	public final static int AGL_FRAMEBUFFER_COMPLETE = 0x8CD5;
	public final static int AGL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT = 0x8CD6;
	public final static int AGL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS = 0x8CD9;
	public final static int AGL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT = 0x8CD7;
	public final static int AGL_FRAMEBUFFER_UNSUPPORTED = 0x8CDD;
	public final static int AGL_NONE = 0;
	public final static int AGL_FRONT = 0x0404;
	public final static int AGL_FRONT_AND_BACK = 0x0408;
	public final static int AGL_FRONT_FACE = 0x0B46;
	public final static int AGL_FUNC_ADD = 0x8006;
	public final static int AGL_FUNC_REVERSE_SUBTRACT = 0x800B;
	public final static int AGL_FUNC_SUBTRACT = 0x800A;
	public final static int AGL_GENERATE_MIPMAP_HINT = 0x8192;
	public final static int AGL_GEQUAL = 0x0206;
	public final static int AGL_GREATER = 0x0204;
	public final static int AGL_GREEN_BITS = 0x0D53;
	public final static int AGL_HIGH_FLOAT = 0x8DF2;
	public final static int AGL_HIGH_INT = 0x8DF5;
	public final static int AGL_IMPLEMENTATION_COLOR_READ_FORMAT = 0x8B9B;
	public final static int AGL_IMPLEMENTATION_COLOR_READ_TYPE = 0x8B9A;
	public final static int AGL_INCR = 0x1E02;
	public final static int AGL_INCR_WRAP = 0x8507;
	public final static int AGL_INFO_LOG_LENGTH = 0x8B84;
	public final static int AGL_INT = 0x1404;
	public final static int AGL_INT_VEC2 = 0x8B53;
	public final static int AGL_INT_VEC3 = 0x8B54;
	public final static int AGL_INT_VEC4 = 0x8B55;
	public final static int AGL_INVALID_ENUM = 0x0500;
	public final static int AGL_INVALID_FRAMEBUFFER_OPERATION = 0x0506;
	public final static int AGL_INVALID_OPERATION = 0x0502;
	public final static int AGL_INVALID_VALUE = 0x0501;
	public final static int AGL_INVERT = 0x150A;
	public final static int AGL_KEEP = 0x1E00;
	public final static int AGL_LEQUAL = 0x0203;
	public final static int AGL_LESS = 0x0201;
	public final static int AGL_LINEAR = 0x2601;
	public final static int AGL_LINEAR_MIPMAP_LINEAR = 0x2703;
	public final static int AGL_LINEAR_MIPMAP_NEAREST = 0x2701;
	public final static int AGL_LINES = 0x0001;
	public final static int AGL_LINE_LOOP = 0x0002;
	public final static int AGL_LINE_STRIP = 0x0003;
	public final static int AGL_LINE_WIDTH = 0x0B21;
	public final static int AGL_LINK_STATUS = 0x8B82;
	public final static int AGL_LOW_FLOAT = 0x8DF0;
	public final static int AGL_LOW_INT = 0x8DF3;
	public final static int AGL_LUMINANCE = 0x1909;
	public final static int AGL_LUMINANCE_ALPHA = 0x190A;
	public final static int AGL_MAX_COMBINED_TEXTURE_IMAGE_UNITS = 0x8B4D;
	public final static int AGL_MAX_CUBE_MAP_TEXTURE_SIZE = 0x851C;
	public final static int AGL_MAX_FRAGMENT_UNIFORM_VECTORS = 0x8DFD;
	public final static int AGL_MAX_RENDERBUFFER_SIZE = 0x84E8;
	public final static int AGL_MAX_TEXTURE_IMAGE_UNITS = 0x8872;
	public final static int AGL_MAX_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FF;
	public final static int AGL_MAX_TEXTURE_SIZE = 0x0D33;
	public final static int AGL_MAX_VARYING_VECTORS = 0x8DFC;
	public final static int AGL_MAX_VERTEX_ATTRIBS = 0x8869;
	public final static int AGL_MAX_VERTEX_TEXTURE_IMAGE_UNITS = 0x8B4C;
	public final static int AGL_MAX_VERTEX_UNIFORM_VECTORS = 0x8DFB;
	public final static int AGL_MAX_VIEWPORT_DIMS = 0x0D3A;
	public final static int AGL_MEDIUM_FLOAT = 0x8DF1;
	public final static int AGL_MEDIUM_INT = 0x8DF4;
	public final static int AGL_MIRRORED_REPEAT = 0x8370;
	public final static int AGL_NEAREST = 0x2600;
	public final static int AGL_NEAREST_MIPMAP_LINEAR = 0x2702;
	public final static int AGL_NEAREST_MIPMAP_NEAREST = 0x2700;
	public final static int AGL_NEVER = 0x0200;
	public final static int AGL_NICEST = 0x1102;
	public final static int AGL_NO_ERROR = 0;
	public final static int AGL_NOTEQUAL = 0x0205;
	public final static int AGL_NUM_COMPRESSED_TEXTURE_FORMATS = 0x86A2;
	public final static int AGL_NUM_SHADER_BINARY_FORMATS = 0x8DF9;
	public final static int AGL_ONE = 1;
	public final static int AGL_ONE_MINUS_CONSTANT_ALPHA = 0x8004;
	public final static int AGL_ONE_MINUS_CONSTANT_COLOR = 0x8002;
	public final static int AGL_ONE_MINUS_DST_ALPHA = 0x0305;
	public final static int AGL_ONE_MINUS_DST_COLOR = 0x0307;
	public final static int AGL_ONE_MINUS_SRC_ALPHA = 0x0303;
	public final static int AGL_ONE_MINUS_SRC_COLOR = 0x0301;
	public final static int AGL_OUT_OF_MEMORY = 0x0505;
	public final static int AGL_PACK_ALIGNMENT = 0x0D05;
	public final static int AGL_POINTS = 0x0000;
	public final static int AGL_POLYGON_OFFSET_FACTOR = 0x8038;
	public final static int AGL_POLYGON_OFFSET_FILL = 0x8037;
	public final static int AGL_POLYGON_OFFSET_UNITS = 0x2A00;
	public final static int AGL_RED_BITS = 0x0D52;
	public final static int AGL_RENDERBUFFER = 0x8D41;
	public final static int AGL_RENDERBUFFER_ALPHA_SIZE = 0x8D53;
	public final static int AGL_RENDERBUFFER_BINDING = 0x8CA7;
	public final static int AGL_RENDERBUFFER_BLUE_SIZE = 0x8D52;
	public final static int AGL_RENDERBUFFER_DEPTH_SIZE = 0x8D54;
	public final static int AGL_RENDERBUFFER_GREEN_SIZE = 0x8D51;
	public final static int AGL_RENDERBUFFER_HEIGHT = 0x8D43;
	public final static int AGL_RENDERBUFFER_INTERNAL_FORMAT = 0x8D44;
	public final static int AGL_RENDERBUFFER_RED_SIZE = 0x8D50;
	public final static int AGL_RENDERBUFFER_STENCIL_SIZE = 0x8D55;
	public final static int AGL_RENDERBUFFER_WIDTH = 0x8D42;
	public final static int AGL_RENDERER = 0x1F01;
	public final static int AGL_REPEAT = 0x2901;
	public final static int AGL_REPLACE = 0x1E01;
	public final static int AGL_RGB = 0x1907;
	public final static int AGL_RGB565 = 0x8D62;
	public final static int AGL_RGB5_A1 = 0x8057;
	public final static int AGL_RGBA = 0x1908;
	public final static int AGL_RGBA4 = 0x8056;
	public final static int AGL_SAMPLER_2D = 0x8B5E;
	public final static int AGL_SAMPLER_CUBE = 0x8B60;
	public final static int AGL_SAMPLES = 0x80A9;
	public final static int AGL_SAMPLE_ALPHA_TO_COVERAGE = 0x809E;
	public final static int AGL_SAMPLE_BUFFERS = 0x80A8;
	public final static int AGL_SAMPLE_COVERAGE = 0x80A0;
	public final static int AGL_SAMPLE_COVERAGE_INVERT = 0x80AB;
	public final static int AGL_SAMPLE_COVERAGE_VALUE = 0x80AA;
	public final static int AGL_SCISSOR_BOX = 0x0C10;
	public final static int AGL_SCISSOR_TEST = 0x0C11;
	public final static int AGL_SHADER_BINARY_FORMATS = 0x8DF8;
	public final static int AGL_SHADER_COMPILER = 0x8DFA;
	public final static int AGL_SHADER_SOURCE_LENGTH = 0x8B88;
	public final static int AGL_SHADER_TYPE = 0x8B4F;
	public final static int AGL_SHADING_LANGUAGE_VERSION = 0x8B8C;
	public final static int AGL_SHORT = 0x1402;
	public final static int AGL_SRC_ALPHA = 0x0302;
	public final static int AGL_SRC_ALPHA_SATURATE = 0x0308;
	public final static int AGL_SRC_COLOR = 0x0300;
	public final static int AGL_STATIC_DRAW = 0x88E4;
	public final static int AGL_STENCIL_ATTACHMENT = 0x8D20;
	public final static int AGL_STENCIL_BACK_FAIL = 0x8801;
	public final static int AGL_STENCIL_BACK_FUNC = 0x8800;
	public final static int AGL_STENCIL_BACK_PASS_DEPTH_FAIL = 0x8802;
	public final static int AGL_STENCIL_BACK_PASS_DEPTH_PASS = 0x8803;
	public final static int AGL_STENCIL_BACK_REF = 0x8CA3;
	public final static int AGL_STENCIL_BACK_VALUE_MASK = 0x8CA4;
	public final static int AGL_STENCIL_BACK_WRITEMASK = 0x8CA5;
	public final static int AGL_STENCIL_BITS = 0x0D57;
	public final static int AGL_STENCIL_BUFFER_BIT = 0x00000400;
	public final static int AGL_STENCIL_CLEAR_VALUE = 0x0B91;
	public final static int AGL_STENCIL_FAIL = 0x0B94;
	public final static int AGL_STENCIL_FUNC = 0x0B92;
	public final static int AGL_STENCIL_INDEX = 0x1901;
	public final static int AGL_STENCIL_INDEX8 = 0x8D48;
	public final static int AGL_STENCIL_PASS_DEPTH_FAIL = 0x0B95;
	public final static int AGL_STENCIL_PASS_DEPTH_PASS = 0x0B96;
	public final static int AGL_STENCIL_REF = 0x0B97;
	public final static int AGL_STENCIL_TEST = 0x0B90;
	public final static int AGL_STENCIL_VALUE_MASK = 0x0B93;
	public final static int AGL_STENCIL_WRITEMASK = 0x0B98;
	public final static int AGL_STREAM_DRAW = 0x88E0;
	public final static int AGL_SUBPIXEL_BITS = 0x0D50;
	public final static int AGL_TEXTURE = 0x1702;
	public final static int AGL_TEXTURE0 = 0x84C0;
	public final static int AGL_TEXTURE1 = 0x84C1;
	public final static int AGL_TEXTURE10 = 0x84CA;
	public final static int AGL_TEXTURE11 = 0x84CB;
	public final static int AGL_TEXTURE12 = 0x84CC;
	public final static int AGL_TEXTURE13 = 0x84CD;
	public final static int AGL_TEXTURE14 = 0x84CE;
	public final static int AGL_TEXTURE15 = 0x84CF;
	public final static int AGL_TEXTURE16 = 0x84D0;
	public final static int AGL_TEXTURE17 = 0x84D1;
	public final static int AGL_TEXTURE18 = 0x84D2;
	public final static int AGL_TEXTURE19 = 0x84D3;
	public final static int AGL_TEXTURE2 = 0x84C2;
	public final static int AGL_TEXTURE20 = 0x84D4;
	public final static int AGL_TEXTURE21 = 0x84D5;
	public final static int AGL_TEXTURE22 = 0x84D6;
	public final static int AGL_TEXTURE23 = 0x84D7;
	public final static int AGL_TEXTURE24 = 0x84D8;
	public final static int AGL_TEXTURE25 = 0x84D9;
	public final static int AGL_TEXTURE26 = 0x84DA;
	public final static int AGL_TEXTURE27 = 0x84DB;
	public final static int AGL_TEXTURE28 = 0x84DC;
	public final static int AGL_TEXTURE29 = 0x84DD;
	public final static int AGL_TEXTURE3 = 0x84C3;
	public final static int AGL_TEXTURE30 = 0x84DE;
	public final static int AGL_TEXTURE31 = 0x84DF;
	public final static int AGL_TEXTURE4 = 0x84C4;
	public final static int AGL_TEXTURE5 = 0x84C5;
	public final static int AGL_TEXTURE6 = 0x84C6;
	public final static int AGL_TEXTURE7 = 0x84C7;
	public final static int AGL_TEXTURE8 = 0x84C8;
	public final static int AGL_TEXTURE9 = 0x84C9;
	public final static int AGL_TEXTURE_2D = 0x0DE1;
	public final static int AGL_TEXTURE_BINDING_2D = 0x8069;
	public final static int AGL_TEXTURE_BINDING_CUBE_MAP = 0x8514;
	public final static int AGL_TEXTURE_CUBE_MAP = 0x8513;
	public final static int AGL_TEXTURE_CUBE_MAP_NEGATIVE_X = 0x8516;
	public final static int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Y = 0x8518;
	public final static int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Z = 0x851A;
	public final static int AGL_TEXTURE_CUBE_MAP_POSITIVE_X = 0x8515;
	public final static int AGL_TEXTURE_CUBE_MAP_POSITIVE_Y = 0x8517;
	public final static int AGL_TEXTURE_CUBE_MAP_POSITIVE_Z = 0x8519;
	public final static int AGL_TEXTURE_MAG_FILTER = 0x2800;
	public final static int AGL_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FE;
	public final static int AGL_TEXTURE_MIN_FILTER = 0x2801;
	public final static int AGL_TEXTURE_WRAP_S = 0x2802;
	public final static int AGL_TEXTURE_WRAP_T = 0x2803;
	public final static int AGL_TRIANGLES = 0x0004;
	public final static int AGL_TRIANGLE_FAN = 0x0006;
	public final static int AGL_TRIANGLE_STRIP = 0x0005;
	public final static int AGL_TRUE = 1;
	public final static int AGL_UNPACK_ALIGNMENT = 0x0CF5;
	public final static int AGL_UNSIGNED_BYTE = 0x1401;
	public final static int AGL_UNSIGNED_INT = 0x1405;
	public final static int AGL_UNSIGNED_INT_24_8_OES = 0x84FA;
	public final static int AGL_UNSIGNED_SHORT = 0x1403;
	public final static int AGL_UNSIGNED_SHORT_4_4_4_4 = 0x8033;
	public final static int AGL_UNSIGNED_SHORT_5_5_5_1 = 0x8034;
	public final static int AGL_UNSIGNED_SHORT_5_6_5 = 0x8363;
	public final static int AGL_VALIDATE_STATUS = 0x8B83;
	public final static int AGL_VENDOR = 0x1F00;
	public final static int AGL_VERSION = 0x1F02;
	public final static int AGL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING = 0x889F;
	public final static int AGL_VERTEX_ATTRIB_ARRAY_ENABLED = 0x8622;
	public final static int AGL_VERTEX_ATTRIB_ARRAY_NORMALIZED = 0x886A;
	public final static int AGL_VERTEX_ATTRIB_ARRAY_POINTER = 0x8645;
	public final static int AGL_VERTEX_ATTRIB_ARRAY_SIZE = 0x8623;
	public final static int AGL_VERTEX_ATTRIB_ARRAY_STRIDE = 0x8624;
	public final static int AGL_VERTEX_ATTRIB_ARRAY_TYPE = 0x8625;
	public final static int AGL_VERTEX_SHADER = 0x8B31;
	public final static int AGL_VIEWPORT = 0x0BA2;
	public final static int AGL_ZERO = 0;
    
    /**
     * Extension and OES-suffixed names follow. Many repeat a core value under another name, for
     * example AGL_FRAMEBUFFER_OES equals AGL_FRAMEBUFFER, so either spelling passes the same
     * value.
     */
    public final static int AGL_MATRIX_PALETTE_OES = 0x8840;
		public final static int AGL_WEIGHT_ARRAY_OES = 0x86AD;
		public final static int AGL_DEPTH24_STENCIL8_OES = 0x88F0;
		public final static int AGL_BUFFER_ACCESS_OES = 0x88BB;
		public final static int AGL_WRITE_ONLY_OES = 0x88B9;
		public final static int AGL_TEXTURE_CROP_RECT_OES = 0x8B9D;
		public final static int AGL_MODELVIEW_MATRIX_FLOAT_AS_INT_BITS_OES = 0x898D;
		public final static int AGL_BUFFER_MAPPED_OES = 0x88BC;
		public final static int AGL_BGRA = 0x80E1;
		public final static int AGL_RGBA8_OES = 0x8058;
		public final static int AGL_RGBA4_OES = 0x8056;
		public final static int AGL_RGB5_A1_OES = 0X8057;
		public final static int AGL_FRAMEBUFFER_BINDING_OES = 0X8CA6;
		public final static int AGL_TEXTURE_BINDING_CUBE_MAP_OES = 0X8514;
		public final static int AGL_PROJECTION_MATRIX_FLOAT_AS_INT_BITS_OES = 0X898E;
		public final static int AGL_TEXTURE_GEN_STR_OES = 0x8D60;
		public final static int AGL_MIRRORED_REPEAT_OES = 0X8370;
		public final static int AGL_CURRENT_PALETTE_MATRIX_OES = 0X8843;
		public final static int AGL_DECR_WRAP_OES = 0X8508;
		public final static int AGL_WEIGHT_ARRAY_STRIDE_OES = 0X86AA;
		public final static int AGL_RENDERBUFFER_OES = 0X8D41;
		public final static int AGL_DEPTH_STENCIL_OES = 0X84F9;
		public final static int AGL_DEPTH_COMPONENT16_OES = 0X81A5;
		public final static int AGL_MATRIX_INDEX_ARRAY_SIZE_OES = 0X8846;
		public final static int AGL_FIXED_OES = 0X140C;
		public final static int AGL_RENDERBUFFER_STENCIL_SIZE_OES = 0X8D55;
		public final static int AGL_RENDERBUFFER_DEPTH_SIZE_OES = 0X8D54;
		public final static int AGL_BUFFER_MAP_POINTER_OES = 0X88BD;
		public final static int AGL_NORMAL_MAP_OES = 0X8511;
		public final static int AGL_TEXTURE_MATRIX_FLOAT_AS_INT_BITS_OES = 0X898F;
		public final static int AGL_FRAMEBUFFER_UNSUPPORTED_OES = 0X8CDD;
		public final static int AGL_RENDERBUFFER_INTERNAL_FORMAT_OES = 0X8D44;
		public final static int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE_OES = 0X8CD3;
		public final static int AGL_FUNC_ADD_OES = 0X8006;
		public final static int AGL_TEXTURE_CUBE_MAP_OES = 0X8513;
		public final static int AGL_DEPTH_COMPONENT24_OES = 0X81A6;
		public final static int AGL_RENDERBUFFER_BINDING_OES = 0X8CA7;
		public final static int AGL_MATRIX_INDEX_ARRAY_STRIDE_OES = 0X8848;
		public final static int AGL_STENCIL_INDEX8_OES = 0X8D48;
		public final static int AGL_INCR_WRAP_OES = 0X8507;
		public final static int AGL_MATRIX_INDEX_ARRAY_BUFFER_BINDING_OES = 0X8B9E;
		public final static int AGL_ATC_RGBA_EXPLICIT_ALPHA_AMD = 0x8C93;
		public final static int AGL_ATC_RGBA_INTERPOLATED_ALPHA_AMD = 0x87EE;
		public final static int AGL_ATC_RGB_AMD = 0x8C92;
		public final static int AGL_BLEND_DST_ALPHA_OES = 0x80CA;
		public final static int AGL_BLEND_DST_RGB_OES = 0x80C8;
		public final static int AGL_BLEND_EQUATION_ALPHA_OES = 0x883D;
		public final static int AGL_BLEND_EQUATION_OES = 0x8009;
		public final static int AGL_BLEND_EQUATION_RGB_OES = 0x8009;
		public final static int AGL_BLEND_SRC_ALPHA_OES = 0x80CB;
		public final static int AGL_BLEND_SRC_RGB_OES = 0x80C9;
		public final static int AGL_COLOR_ATTACHMENT0_OES = 0x8CE0;
		public final static int AGL_DEPTH_ATTACHMENT_OES = 0x8D00;
		public final static int AGL_DEPTH_COMPONENT32_OES = 0x81A7;
		public final static int AGL_ETC1_RGB8_OES = 0x8D64;
		public final static int AGL_ETC2_RGB8_OES = 0x9274;
		public final static int AGL_ETC2_RGBA8_OES = 0x9278;
		public final static int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME_OES = 0x8CD1;
		public final static int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE_OES = 0x8CD0;
		public final static int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL_OES = 0x8CD2;
		public final static int AGL_FRAMEBUFFER_COMPLETE_OES = 0x8CD5;
		public final static int AGL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_OES = 0x8CD6;
		public final static int AGL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_OES = 0x8CD9;
		public final static int AGL_FRAMEBUFFER_INCOMPLETE_FORMATS_OES = 0x8CDA;
		public final static int AGL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_OES = 0x8CD7;
		public final static int AGL_FRAMEBUFFER_OES = 0x8D40;
		public final static int AGL_FUNC_REVERSE_SUBTRACT_OES = 0x800B;
		public final static int AGL_FUNC_SUBTRACT_OES = 0x800A;
		public final static int AGL_INVALID_FRAMEBUFFER_OPERATION_OES = 0x0506;
		public final static int AGL_MATRIX_INDEX_ARRAY_OES = 0x8844;
		public final static int AGL_MATRIX_INDEX_ARRAY_POINTER_OES = 0x8849;
		public final static int AGL_MATRIX_INDEX_ARRAY_TYPE_OES = 0x8847;
		public final static int AGL_MAX_CUBE_MAP_TEXTURE_SIZE_OES = 0x851C;
		public final static int AGL_MAX_PALETTE_MATRICES_OES = 0x8842;
		public final static int AGL_MAX_RENDERBUFFER_SIZE_OES = 0x84E8;
		public final static int AGL_MAX_VERTEX_UNITS_OES = 0x86A4;
		public final static int AGL_NONE_OES = 0;
		public final static int AGL_REFLECTION_MAP_OES = 0x8512;
		public final static int AGL_RENDERBUFFER_ALPHA_SIZE_OES = 0x8D53;
		public final static int AGL_RENDERBUFFER_BLUE_SIZE_OES = 0x8D52;
		public final static int AGL_RENDERBUFFER_GREEN_SIZE_OES = 0x8D51;
		public final static int AGL_RENDERBUFFER_HEIGHT_OES = 0x8D43;
		public final static int AGL_RENDERBUFFER_RED_SIZE_OES = 0x8D50;
		public final static int AGL_RENDERBUFFER_WIDTH_OES = 0x8D42;
		public final static int AGL_RGB565_OES = 0x8D62;
		public final static int AGL_RGB8_OES = 0x8051;
		public final static int AGL_STENCIL_ATTACHMENT_OES = 0x8D20;
		public final static int AGL_STENCIL_INDEX1_OES = 0x8D46;
		public final static int AGL_STENCIL_INDEX4_OES = 0x8D47;
		public final static int AGL_TEXTURE_CUBE_MAP_NEGATIVE_X_OES = 0x8516;
		public final static int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Y_OES = 0x8518;
		public final static int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Z_OES = 0x851A;
		public final static int AGL_TEXTURE_CUBE_MAP_POSITIVE_X_OES = 0x8515;
		public final static int AGL_TEXTURE_CUBE_MAP_POSITIVE_Y_OES = 0x8517;
		public final static int AGL_TEXTURE_CUBE_MAP_POSITIVE_Z_OES = 0x8519;
		public final static int AGL_TEXTURE_GEN_MODE_OES = 0x2500;
		public final static int AGL_WEIGHT_ARRAY_BUFFER_BINDING_OES = 0x889E;
		public final static int AGL_WEIGHT_ARRAY_POINTER_OES = 0x86AC;
		public final static int AGL_WEIGHT_ARRAY_SIZE_OES = 0x86AB;
		public final static int AGL_WEIGHT_ARRAY_TYPE_OES = 0x86A9;

    /**
     * Modes taken by setBlendMode. 0 turns GL blending off and any value above 0 turns it on, with
     * updateBlendMode choosing the function for 1 to 3. A positive value it does not recognise
     * enables blending but leaves the previous function in place.
     */
    public final static int BlendMode_Disabled = 0;
    public final static int BlendMode_Transparent = 1;
    public final static int BlendMode_Bright = 2;
    public final static int BlendMode_Dark = 3;
    
    /**
     * Modes for setCullMode: 0 disables face culling, 1 culls front faces and 2 culls back faces,
     * as mapped in updateCullMode.
     */
    public final static int CullMode_Disabled = 0;
    public final static int CullMode_Front = 1;
    public final static int CullMode_Back = 2;
    
    /**
     * Modes for setTestMode: 0 disables the depth test, and 1 to 5 pick the depth comparison in
     * updateTestMode.
     */
    public final static int TestMode_Disabled = 0;
    public final static int TestMode_LEqual = 1;
    public final static int TestMode_GEqual = 2;
    public final static int TestMode_Greater = 3;
    public final static int TestMode_Less = 4;
    public final static int TestMode_Equal = 5;

    /**
     * Uniform names a shader may declare to receive the matrices, color and extra values this
     * class uploads automatically. A shader that omits a name gets location -1 for it, and that
     * upload is skipped.
     */
    public final static String UNI_MatrixProjectionViewModel = "uni_MatrixProjectionViewModel";
    public final static String UNI_MatrixProjectionView = "uni_MatrixProjectionView";
    public final static String UNI_MatrixViewModel = "uni_MatrixViewModel";
    public final static String UNI_MatrixIViewModel = "uni_MatrixIViewModel";
    public final static String UNI_MatrixProjection = "uni_MatrixProjection";
    public final static String UNI_MatrixModel = "uni_MatrixModel";
    public final static String UNI_Color = "uni_Color";
    /**
     * Filled by the static block below as uni_Texture0, uni_Texture1 and so on; setProgram binds
     * sampler uni_TextureN to texture unit N.
     */
    public final static String[] UNI_Texture = new String[MaxTextures];
    static {
        for (int i = 0; i < UNI_Texture.length; i++) {
            UNI_Texture[i] = "uni_Texture" + i;
        }
    }
    /**
     * uni_Arg0 to uni_Arg5 each receive one four-float vector from argData.
     */
    public final static String[] UNI_Arg = new String[MaxArgs];
    static {
        for (int i = 0; i < UNI_Arg.length; i++) {
            UNI_Arg[i] = "uni_Arg" + i;
        }
    }
    /**
     * uni_Mat0 to uni_Mat3 each receive one 4x4 matrix from matData.
     */
    public final static String[] UNI_Mat = new String[MaxMats];
    static {
        for (int i = 0; i < UNI_Mat.length; i++) {
            UNI_Mat[i] = "uni_Mat" + i;
        }
    }

    /**
     * Mutable int wrapper used as the locationMap key, so a program id can be looked up through
     * the reused locKey without creating a key per lookup. A key stored in the map must never be
     * locKey itself, since changing it would change its hash while it sits in the map.
     */
    private static class IntObj {

        public IntObj(int value) {
            this.value = value;
        }
        
        public IntObj setValue(int value) {
            this.value = value;
            return this;
        }
        public int value;

        /**
         * Compares only value, and hashCode returns value too, which keeps the two consistent for
         * HashMap.
         */
        @Override
        public boolean equals(Object o) {
            IntObj obj = (IntObj)o;
            return obj.value == this.value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }
    /**
     * Snapshot of one linked program's uniform locations, taken once so setProgram can copy them
     * into the AdaGL fields instead of querying GL on every switch. A location of -1 means the
     * program has no active uniform of that name.
     */
    private static class Location {

        public int uni_MatrixProjectionViewModel;
        public int uni_MatrixProjectionView;
        public int uni_MatrixViewModel;
        public int uni_MatrixIViewModel;
        public int uni_MatrixProjection;
        public int uni_MatrixModel;
        public int uni_Color;
        public int[] uni_Texture = new int[MaxTextures];
        public int[] uni_Arg = new int[MaxArgs];
        public int[] uni_Mat = new int[MaxMats];

        /**
         * Needs a successfully linked program, because uniform locations exist only after linking;
         * createProgram checks the link status before constructing this.
         */
        public Location(int program) {
            int i;
            uni_MatrixProjectionViewModel = GLES20.glGetUniformLocation(program, UNI_MatrixProjectionViewModel);
            uni_MatrixProjectionView = GLES20.glGetUniformLocation(program, UNI_MatrixProjectionView);
            uni_MatrixViewModel = GLES20.glGetUniformLocation(program, UNI_MatrixViewModel);
            uni_MatrixIViewModel = GLES20.glGetUniformLocation(program, UNI_MatrixIViewModel);
            uni_MatrixProjection = GLES20.glGetUniformLocation(program, UNI_MatrixProjection);
            uni_MatrixModel = GLES20.glGetUniformLocation(program, UNI_MatrixModel);
            uni_Color = GLES20.glGetUniformLocation(program, UNI_Color);
            for (i = 0; i < MaxTextures; i++) {
                uni_Texture[i] = GLES20.glGetUniformLocation(program, UNI_Texture[i]);
            }
            for (i = 0; i < uni_Arg.length; i++) {
                uni_Arg[i] = GLES20.glGetUniformLocation(program, UNI_Arg[i]);
            }
            for (i = 0; i < uni_Mat.length; i++) {
                uni_Mat[i] = GLES20.glGetUniformLocation(program, UNI_Mat[i]);
            }
        }

        /**
         * Every location is overwritten, so nothing from the previously bound program survives.
         * The helper's arrays are filled element by element and keep their identity.
         */
        public void restore(AdaGL helper) {
            int i;
            helper.uni_MatrixProjectionViewModel = uni_MatrixProjectionViewModel;
            helper.uni_MatrixProjectionView = uni_MatrixProjectionView;
            helper.uni_MatrixViewModel = uni_MatrixViewModel;
            helper.uni_MatrixIViewModel = uni_MatrixIViewModel;
            helper.uni_MatrixProjection = uni_MatrixProjection;
            helper.uni_MatrixModel = uni_MatrixModel;
            helper.uni_Color = uni_Color;
            for (i = 0; i < MaxTextures; i++) {
                helper.uni_Texture[i] = uni_Texture[i];
            }
            for (i = 0; i < uni_Arg.length; i++) {
                helper.uni_Arg[i] = uni_Arg[i];
            }
            for (i = 0; i < uni_Mat.length; i++) {
                helper.uni_Mat[i] = uni_Mat[i];
            }
        }
    }

    /**
     * Current viewport size, changed by pushViewPort and popViewPort. It is also the size used by
     * the ortho and perspective projection helpers.
     */
    private int screenW;
    private int screenH;
    /**
     * Last viewport sent to glViewport. These start at 0, so the first checkStateApply re-issues
     * the viewport the constructor already set, unless the screen size is 0.
     */
    private int lsx;
    private int lsy;
    private int lsw;
    private int lsh;
    /**
     * Uniform locations per program id. createProgram adds an entry and deleteProgram removes it,
     * so a program bound without going through createProgram has no entry.
     */
    private HashMap<IntObj, Location> locationMap;
    /**
     * Reusable lookup key; setValue mutates and returns it, so get and remove need no allocation.
     */
    private IntObj locKey;
    /**
     * Scratch array returned by getColor; the next getColor call overwrites it.
     */
    private float[] temp;
    /**
     * Program id last passed to setProgram, -1 until the first call. While it is 0 or below,
     * checkStateApply skips all uploads.
     */
    private int currentProgram;
    /**
     * Framebuffer last bound through bindFramebuffer, starting at 0, the default framebuffer. Only
     * bindFramebuffer updates it.
     */
    private int lastFramebuffer;
    /**
     * Texture id last passed to bindTexture, tracked without regard to target or active texture
     * unit.
     */
    private int lastTexture;
    /**
     * Camera projection, camera view, and the view-model that translate, rotate, scale and the
     * matrix stack act on. Model transforms accumulate on top of the view.
     */
    private Matrix4 matrixProjection;
    private Matrix4 matrixView;
    private Matrix4 matrixViewModel;
    /**
     * 16-float scratch used to hand each matrix to glUniformMatrix4fv; every upload refills it
     * first.
     */
    private float[] matrixArray;
    /**
     * Per-slot dirty flags. False means argData or matData changed since the last upload and
     * checkStateApply must send that slot.
     */
    private boolean[] argApply;
    private boolean[] matApply;
    /**
     * Four floats per arg slot, sent with glUniform4fv.
     */
    private float[][] argData = new float[MaxArgs][4];
    private Matrix4[] matData = new Matrix4[MaxMats];
    private float[] color = new float[4]; // r,g,b,a
    private int[] blend = new int[5]; // changed, enable/disable, func update, mode, applied mode
    private int[] cull = new int[5]; // changed, enable/disable, face update, mode, applied mode
    private int[] test = new int[5]; // changed, enable/disable, func update, mode, applied mode
    /**
     * Locations of the current program's uniforms, copied in by Location.restore. A value of -1
     * marks an absent uniform and skips its upload.
     */
    private int[] uni_Texture = new int[MaxTextures];
    private int[] uni_Arg = new int[MaxArgs];
    private int[] uni_Mat = new int[MaxMats];
    private int uni_MatrixProjectionViewModel;
    private int uni_MatrixProjectionView;
    private int uni_MatrixViewModel;
    private int uni_MatrixIViewModel;
    private int uni_MatrixProjection;
    private int uni_MatrixModel;
    private int uni_Color;
    /**
     * Dirty flags for the viewport, the six derived matrices and the color. False means
     * checkStateApply must push the value before the next draw.
     */
    private boolean viewApply;
    private boolean matrixApply;
    private boolean colorApply;
    /**
     * Inverse of the view matrix, written only by setViewMatrix. It is combined with the
     * view-model for uni_MatrixModel and getModelMatrix.
     */
    private Matrix4 transMatrix;
    /**
     * Shared scratch for matrix products and the inverse. getModelMatrix returns it, so that
     * result is overwritten by the next matrix upload in checkStateApply.
     */
    private Matrix4 outMatrix;
    /**
     * Saved viewports at four ints each (x, y, w, h), so the 32 slots hold 8 nested pushes.
     * vpIndex is the next free slot.
     */
    private int[] vpStack;
    private int vpIndex;

    /**
     * Set true by the constructor when the extension string contains GL_ARB_vertex_array_object.
     * It is static, so one instance finding the extension sets it for all, and nothing here clears
     * it.
     */
    public static boolean UseVertexArray;
    
    /**
     * Viewport origin; both start at 0 and change only through the viewport stack.
     */
    private int screenX;
    private int screenY;

    /**
     * Static, so draws from every instance add to the same counters, and nothing in this class
     * resets them.
     */
    public static int[] info = new int[2]; // draw calls, triangles
    
    // matrix stack
    private static Matrix4[] matrixStack;
    /**
     * Next free slot of the matrix stack. It is static like the stack, so all instances share one
     * stack and one depth.
     */
    private static int stackTop = 0;
    static {
    	// Preallocated so pushMatrix loads into an existing Matrix4 instead of allocating during
    	// drawing; the depth is capped at 64.
    	matrixStack = new Matrix4[64];
    	for (int i=0;i<matrixStack.length;i++) {
    		matrixStack[i] = new Matrix4();
    	}
    }
    
    /**
     * Needs a current GL context, since it reads GL_EXTENSIONS and sets the viewport. The viewport
     * origin stays 0, both stacks start empty and no program is bound.
     */
    public AdaGL(int screenW, int screenH) {
        locationMap = new HashMap<IntObj, Location>();
        locKey = new IntObj(0);
        temp = new float[4];
        currentProgram = -1;
        lastFramebuffer = 0;
        lastTexture = 0;
        matrixProjection = new Matrix4();
        matrixView = new Matrix4();
        matrixViewModel = new Matrix4();
        matrixArray = new float[16];
        argApply = new boolean[MaxArgs];
        matApply = new boolean[MaxMats];
        transMatrix = new Matrix4();
        outMatrix = new Matrix4();
        vpStack = new int[32];
        vpIndex = 0;
        String vao = getString(AGL_EXTENSIONS);
        if (vao.indexOf("GL_ARB_vertex_array_object") >= 0) {
        	UseVertexArray = true;
        }
        for (int i=0;i<matData.length;i++) {
            matData[i] = new Matrix4();
        }
        // Issued right away so the viewport covers the whole surface before any draw; screenX and
        // screenY keep their default 0.
        GLES20.glViewport(0, 0, screenW, screenH);
        this.screenW = screenW;
        this.screenH = screenH;
    }
    
    /**
     * Reports whether the current program declares uni_ArgN, using the locations copied by the
     * last setProgram that found a cache entry. An idx outside 0 to MaxArgs-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean hasArg(int idx)
    {
    	return uni_Arg[idx] >= 0;
    }
    
    /**
     * Same check for sampler uni_TextureN in the current program.
     */
    public boolean hasTexture(int idx)
    {
    	return uni_Texture[idx] >= 0;
    }
    
    /**
     * Same check for matrix uniform uni_MatN in the current program.
     */
    public boolean hasMat(int idx)
    {
    	return uni_Mat[idx] >= 0;
    }
    
    /**
     * Returns the live four-float slot, not a copy. Writes into it do not clear argApply, so use
     * setUniArg for a value that must reach the shader.
     */
    public float[] getUniArg(int idx)
    {
    	return argData[idx];
    }
    
    /**
     * Copies the color into the shared temp array, so the returned snapshot stays valid only until
     * the next getColor call.
     */
    public float[] getColor()
    {
    	int i;
    	for (i=0;i<4;i++) {
    		temp[i] = color[i];
    	}
    	return temp;
    }
    
    /**
     * Stores the vector and clears argApply, so the next draw uploads it if the program has that
     * uniform. Because the GL call is deferred, several sets between draws cost a single upload.
     */
    public void setUniArg(int idx, float r, float g, float b, float a)
    {
    	float[] img = argData[idx];
    	img[0] = r;
    	img[1] = g;
    	img[2] = b;
    	img[3] = a;
    	argApply[idx] = false;
    }
    
    /**
     * One-element scratch for glGetBooleanv, shared by enable and disable, and across instances
     * because it is static.
     */
    private static boolean[] store;
    static {
    	store = new boolean[1];
    }

    /**
     * Copies the first four elements of img; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setUniArg(int idx, float[] img)
    {
    	float[] mimg = argData[idx];
    	for (int i=0;i<4;i++) {
    		mimg[i] = img[i];
    	}
    	argApply[idx] = false;
    }
    
    /**
     * Loads m into the slot's Matrix4 through fromMatrix and marks the slot for upload at the next
     * draw.
     */
    public void setUniMat(int idx, Matrix4 m)
    {
    	matData[idx].fromMatrix(m);
    	matApply[idx] = false;
    }

    /**
     * Writes the four values through Matrix4.setRow at index point. Several calls can fill a slot
     * piece by piece before a single upload.
     */
    public void setUniMat(int idx, int point, float x, float y, float z, float w)
    {
    	matData[idx].setRow(point, x, y, z, w);
    	matApply[idx] = false;
    }
    
    /**
     * Combines transMatrix with the current view-model into outMatrix, the same product uploaded
     * as uni_MatrixModel. The returned object is shared scratch and is overwritten by later matrix
     * work.
     */
    public Matrix4 getModelMatrix()
    {
    	transMatrix.mul(matrixViewModel, outMatrix);
    	return outMatrix;
    }

    /**
     * Returns the live view matrix. Use setViewMatrix to change the view, since it also refreshes
     * transMatrix and marks the matrices dirty.
     */
    public Matrix4 getViewMatrix()
    {
    	return matrixView;
    }

    /**
     * Returns the live view-model; edits made directly on it are uploaded only after something
     * else clears matrixApply.
     */
    public Matrix4 getViewModelMatrix()
    {
    	return matrixViewModel;
    }

    /**
     * Uploads projection times view-model as uni_MatrixProjectionViewModel. Called only from
     * checkStateApply when that location is valid, and it uses outMatrix and matrixArray as
     * scratch.
     */
    private void updateMatrixProjectionViewModel()
    {
        matrixProjection.mul(matrixViewModel, outMatrix);
        outMatrix.toFloatArray(matrixArray, 0, true);
        GLES20.glUniformMatrix4fv(uni_MatrixProjectionViewModel, 1, false, matrixArray, 0);
    }
    
    private void updateMatrixViewModel()
    {
        matrixViewModel.toFloatArray(matrixArray, 0, true);
        GLES20.glUniformMatrix4fv(uni_MatrixViewModel, 1, false, matrixArray, 0);
    }

    /**
     * Projection times the view alone, without model transforms, for uni_MatrixProjectionView.
     */
    private void updateMatrixProjectionView()
    {
		    matrixProjection.mul(matrixView, outMatrix);
	    outMatrix.toFloatArray(matrixArray, 0, true);
        GLES20.glUniformMatrix4fv(uni_MatrixProjectionView, 1, false, matrixArray, 0);
    }

    /**
     * Loads the view-model into outMatrix before inverting, so matrixViewModel itself is not
     * touched.
     */
    private void updateMatrixIViewModel()
    {
		outMatrix.fromMatrix(matrixViewModel);
	    outMatrix.invert();
	    outMatrix.toFloatArray(matrixArray, 0, true);
        GLES20.glUniformMatrix4fv(uni_MatrixIViewModel, 1, false, matrixArray, 0);
    }

    private void updateMatrixModel()
    {
	    transMatrix.mul(matrixViewModel, outMatrix);
	    outMatrix.toFloatArray(matrixArray, 0, true);
        GLES20.glUniformMatrix4fv(uni_MatrixModel, 1, false, matrixArray, 0);
    }

    private void updateMatrixProjection()
    {
        matrixProjection.toFloatArray(matrixArray, 0, true);
        GLES20.glUniformMatrix4fv(uni_MatrixProjection, 1, false, matrixArray, 0);
    }

    /**
     * Acts on the pending fields set by setBlendMode. A blend[1] of -1 or +1 toggles GL_BLEND and
     * 0 leaves it alone; a blend[2] above 0 resets the function for the mode in blend[3]. Enabling
     * blending also turns depth writes off and disabling turns them back on, so blended geometry
     * still tests depth but writes none.
     */
    private void updateBlendMode()
    {
	    if(blend[1]==-1) {
	    	GLES20.glDisable(AGL_BLEND);
	    	GLES20.glDepthMask(true);
	    }
	    else if(blend[1]==+1) {
	    	GLES20.glEnable(AGL_BLEND);
	    	GLES20.glDepthMask(false);
	    }
	    if(blend[2]>0) {
	        switch(blend[3]) {
	        // Alpha blending for color: source weighted by its alpha over destination weighted by
	        // one minus that alpha. The alpha channel is written as source alpha plus destination
	        // alpha.
	        case BlendMode_Transparent:
        	    GLES20.glBlendFuncSeparate(AGL_SRC_ALPHA, AGL_ONE_MINUS_SRC_ALPHA, AGL_ONE, AGL_ONE);
        	    GLES20.glBlendEquation(AGL_FUNC_ADD);
	            break;
	        // Additive: source color scaled by its alpha is added to the unscaled destination,
	        // brightening it.
	        case BlendMode_Bright:
        	    GLES20.glBlendFuncSeparate(AGL_SRC_ALPHA, AGL_ONE, AGL_ONE, AGL_ONE);
        	    GLES20.glBlendEquation(AGL_FUNC_ADD);
	            break;
	        // Reverse subtract gives destination minus source, so source color scaled by alpha
	        // darkens what lies below. The alpha channel uses ONE and ONE_MINUS_DST_COLOR as its
	        // factors.
	        case BlendMode_Dark:
        	    GLES20.glBlendFuncSeparate(AGL_SRC_ALPHA, AGL_ONE, AGL_ONE, AGL_ONE_MINUS_DST_COLOR);
        	    GLES20.glBlendEquation(AGL_FUNC_REVERSE_SUBTRACT);
	            break;
	        }
	    }
    }

    /**
     * Same pending scheme as updateBlendMode, with cull[1] toggling GL_CULL_FACE and cull[2]
     * choosing front or back faces.
     */
    private void updateCullMode()
    {
	    if(cull[1]==-1) {
    	    GLES20.glDisable(AGL_CULL_FACE);
	    }
	    else if(cull[1]==+1) {
        	GLES20.glEnable(AGL_CULL_FACE);
        }
	    if(cull[2]>0) {
	        switch(cull[3]) {
	        case CullMode_Front:
	            GLES20.glCullFace(AGL_FRONT);
	            break;
	        case CullMode_Back:
	            GLES20.glCullFace(AGL_BACK);
	            break;
	        }
	    }
    }

    /**
     * Same scheme for GL_DEPTH_TEST, with test[2] selecting the comparison. For example,
     * TestMode_LEqual passes fragments whose depth is less than or equal to the stored depth.
     */
    private void updateTestMode()
    {
	    if(test[1]==-1) {
        	GLES20.glDisable(AGL_DEPTH_TEST);
	    }
	    else if(test[1]==+1) {
        	GLES20.glEnable(AGL_DEPTH_TEST);
        }
	    if(test[2]>0) {
	        switch(test[3]) {
	        case TestMode_LEqual:
	            GLES20.glDepthFunc(AGL_LEQUAL);
	            break;
	        case TestMode_GEqual:
	            GLES20.glDepthFunc(AGL_GEQUAL);
	            break;
	        case TestMode_Greater:
	            GLES20.glDepthFunc(AGL_GREATER);
	            break;
	        case TestMode_Less:
	            GLES20.glDepthFunc(AGL_LESS);
	            break;
	        case TestMode_Equal:
	            GLES20.glDepthFunc(AGL_EQUAL);
	            break;
	        }
	    }
    }

    /**
     * Pushes every pending change to GL just before a draw: viewport, derived matrices, extra
     * matrices, args, color, then blend, cull and depth modes. Each step runs only when its dirty
     * flag is set and then clears it, so repeated draws with unchanged state issue no uniform or
     * state calls. While no program above 0 is bound it returns at once, leaving every flag
     * pending.
     */
    public void checkStateApply()
    {    	
    	if(currentProgram<=0) {
	        return;
	    }
	    if(!viewApply) {
	        // Skips glViewport when the rectangle equals the last one sent, since a pop that
	        // restores the same values still marks the viewport dirty.
	        if(screenX!=lsx || screenY!=lsy || screenW!=lsw || screenH!=lsh) {
	            GLES20.glViewport(screenX, screenY, screenW, screenH);
	            lsx=screenX;
	            lsy=screenY;
	            lsw=screenW;
	            lsh=screenH;
	        }
	        viewApply=true;
	    }
	    // Each derived matrix is computed only if the program declares it, so a shader using only
	    // uni_MatrixProjectionViewModel costs one multiply and one upload.
	    if(!matrixApply) {
		    matrixApply=true;
		    if(uni_MatrixProjectionViewModel>=0) updateMatrixProjectionViewModel();
		    if(uni_MatrixViewModel>=0) updateMatrixViewModel();
		    if(uni_MatrixProjectionView>=0) updateMatrixProjectionView();
		    if(uni_MatrixIViewModel>=0) updateMatrixIViewModel();
		    if(uni_MatrixModel>=0) updateMatrixModel();
		    if(uni_MatrixProjection>=0) updateMatrixProjection();
	    }
	    // Flags are cleared even when the program lacks the uniform. setProgram marks every slot
	    // dirty again, so the next program switch triggers a fresh attempt.
	    for(int i=0;i<MaxMats;i++) if(!matApply[i]){
	    	if(uni_Mat[i]>=0){
	    		matData[i].toFloatArray(matrixArray, 0, true);
	            GLES20.glUniformMatrix4fv(uni_Mat[i], 1, false, matrixArray, 0);
	    	}
	    	matApply[i]=true;
	    }
	    for(int i=0;i<MaxArgs;i++) if(!argApply[i]){
	    	if(uni_Arg[i]>=0) GLES20.glUniform4fv(uni_Arg[i], 1, argData[i], 0);
	    	argApply[i]=true;
	    }

	    if(!colorApply) {
	        // colorApply=true sits on the same line but outside the if, so the flag clears whether
	        // or not uni_Color exists.
	        if(uni_Color>=0) GLES20.glUniform4fv(uni_Color,1,color,0); colorApply=true;
	    }
	    // blend[4] records the mode as applied before the update runs, so the next setBlendMode
	    // compares against it. The pending fields are then zeroed while blend[3] keeps the
	    // requested mode; cull and test follow the same steps.
	    if(blend[0]>0) {
	        blend[4] = blend[3];
	        updateBlendMode();
	        blend[0]=0;blend[1]=0;blend[2]=0;
	    }
	    if(cull[0]>0) {
	        cull[4] = cull[3];
	        updateCullMode();
	        cull[0]=0;cull[1]=0;cull[2]=0;
	    }
	    if(test[0]>0) {
	        test[4] = test[3];
	        updateTestMode();
	        test[0]=0;test[1]=0;test[2]=0;
	    }
    }
    
    public void activeTexture(final int textureId) {
    	GLES20.glActiveTexture(textureId);
    }
    
    public void bindBuffer(int target, int id) {
    	GLES20.glBindBuffer(target, id);
    }
    
    /**
     * Skips the GL call when id is already bound and returns the previously bound id, so the
     * caller can bind it back later. When nothing changes, the returned value is id itself, which
     * equals the previous binding. The target takes no part in the check.
     */
    public int bindFramebuffer(int target, int id){
    	if (lastFramebuffer == id) return id;
    	GLES20.glBindFramebuffer(target, id);
    	int ret = lastFramebuffer;
    	lastFramebuffer = id;
        return ret;
    }
    
    public void bindRenderbuffer(int target, int id) {
    	GLES20.glBindRenderbuffer(target, id);
    }
    
    /**
     * Always binds, unlike bindFramebuffer, and returns the id from the previous call, whatever
     * target or texture unit that call used.
     */
    public int bindTexture(int target, int id) {
    	GLES20.glBindTexture(target, id);
    	int ret = lastTexture;
    	lastTexture = id;
    	return ret;
    }
    
    public void bindVertexArray(int id) {
    	
    }
    
    public void blendFunc(int src, int dest) {
    	GLES20.glBlendFunc(src, dest);
    }
    
    /**
     * size is in bytes, as glBufferData expects, and the usage hint is passed through unchanged.
     */
    public void bufferData(int target, int size, ByteBuffer buffer, int usage) {
    	GLES20.glBufferData(target, size, buffer, usage);
    }
    
    public int checkFramebufferStatus(int framebufferTarget) {
    	return GLES20.glCheckFramebufferStatus(framebufferTarget);
    }

    public void clear(int mask) {
    	GLES20.glClear(mask);
    }
    
    public void clearColor(float red, float green, float blue, float alpha) {
    	GLES20.glClearColor(red, green, blue, alpha);
    }
    
    public void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    	GLES20.glColorMask(red, green, blue, alpha);
    }
    
    public void compressedTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int imageSize, ByteBuffer buffer) {
    	GLES20.glCompressedTexImage2D(target, level, internalFormat, width, height, border, imageSize, buffer);
    }
    
    /**
     * Compiles both shaders, binds attribute locations and links. On success it stores the three
     * GL ids in program and caches the program's uniform locations under its id. Each attribs row
     * holds a name at [0] and a decimal index at [1]; a non-numeric index throws
     * NumberFormatException from Integer.parseInt. Compile failures print the shader source to
     * standard output and throw RuntimeException carrying GL's info log.
     */
    public void createProgram(Program program, String vsh, String fsh, String[][] attribs) {
        int vs,fs,pg;
        int[] builder = new int[1];
        vs=GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vs, vsh);
        GLES20.glCompileShader(vs);
        GLES20.glGetShaderiv(vs,GLES20.GL_COMPILE_STATUS,builder,0);
        if(builder[0]==0) {
        	System.out.println(vsh);
            throw new RuntimeException("Compile shader error : " + GLES20.glGetShaderInfoLog(vs));
        }
        fs=GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fs, fsh);
        GLES20.glCompileShader(fs);
        GLES20.glGetShaderiv(fs,GLES20.GL_COMPILE_STATUS,builder,0);
        if(builder[0]==0) {
        	System.out.println(fsh);
            String log = GLES20.glGetShaderInfoLog(fs);
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            throw new RuntimeException("Compile shader error : " + log);
        }
        pg=GLES20.glCreateProgram();
        GLES20.glAttachShader(pg, vs);
        GLES20.glAttachShader(pg, fs);
        // Attribute locations must be bound before glLinkProgram, because GL assigns them at link
        // time.
        for(int i=0;i<attribs.length;i++) {
        	GLES20.glBindAttribLocation(pg, Integer.parseInt(attribs[i][1]), attribs[i][0]);
        }
        GLES20.glLinkProgram(pg);
        GLES20.glGetProgramiv(pg,GLES20.GL_LINK_STATUS,builder,0);
        // On link failure the program and both shaders are deleted, and nothing is stored into
        // program or cached.
        if(builder[0]==0) {
            String log = GLES20.glGetProgramInfoLog(pg);
            GLES20.glDeleteProgram(pg);
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            throw new RuntimeException("Link program error : " + log);
        }
        program.vs = vs;
        program.fs = fs;
        program.pg = pg;
        // Cached under a fresh key, so setProgram can restore these locations without querying GL.
        Location location = new Location(pg);
        locationMap.put(new IntObj(pg), location);
    }
    
    public void cullFace(int mode) {
    	GLES20.glCullFace(mode);
    }
    
    /**
     * First step of stencil masking: every fragment that passes both the stencil function and the
     * depth test writes ref into the stencil buffer. Color writes are switched off, so the mask
     * shapes stay invisible. Draw the mask, call startMask, draw the masked content, then finish
     * with stopMask; the stencil test stays enabled between these calls.
     */
    public void defineMask(int function, int ref, int mask) {
    	GLES20.glStencilFunc(function, ref, mask);
    	GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
    	GLES20.glEnable(GLES20.GL_STENCIL_TEST);
    	GLES20.glColorMask(false, false, false, false);
    }
    
    /**
     * Ends masking by disabling the stencil test; the stencil contents and the color mask set by
     * startMask remain as they are.
     */
    public void stopMask() {
    	GLES20.glDisable(GLES20.GL_STENCIL_TEST);
    }
    
    /**
     * Switches from writing the mask to using it. Only fragments whose masked stencil value equals
     * ref are drawn, the stencil buffer stays unchanged, and color writes come back on. Pass the
     * same ref and mask given to defineMask to draw inside the mask shapes.
     */
    public void startMask(int ref, int mask) {
    	GLES20.glStencilFunc(GLES20.GL_EQUAL, ref, mask);
    	GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
    	GLES20.glColorMask(true, true, true, true);
    }
    
    public void deleteBuffers(int n, int[] buffers, int offset) {
    	GLES20.glDeleteBuffers(n, buffers, offset);
    }
    
    public void deleteFramebuffers(int n, int[] framebuffers, int offset) {
    	GLES20.glDeleteFramebuffers(n, framebuffers, offset);
    }
    
    /**
     * Drops the cached locations, deletes the GL program and both shaders, and zeroes the ids held
     * in program. currentProgram is not changed here.
     */
    public void deleteProgram(Program program) {
        locationMap.remove(locKey.setValue(program.pg));
        GLES20.glDeleteProgram(program.pg);
        GLES20.glDeleteShader(program.vs);
        GLES20.glDeleteShader(program.fs);
        program.vs = 0;
        program.fs = 0;
        program.pg = 0;
    }
    
    public void deleteRenderbuffers(int n, int[] renderbuffers, int offset) {
    	GLES20.glDeleteRenderbuffers(n, renderbuffers, offset);
    }
    
    public void deleteTextures(int n, int[] textures, int offset) {
    	GLES20.glDeleteTextures(n, textures, offset);
    }
    
    public void deleteVertexArrays(int n, int[] arrays, int offset) {
    	
    }
    
    public void depthFunc(int function) {
    	GLES20.glDepthFunc(function);
    }
    
    public void depthMask(boolean flag) {
    	GLES20.glDepthMask(flag);
    }
    
    /**
     * Queries the capability with glGetBooleanv and calls glDisable only when it is on, trading a
     * state query for a possibly redundant state change.
     */
    public void disable(int cap) {
    	GLES20.glGetBooleanv(cap, store, 0);
    	if (store[0]) GLES20.glDisable(cap);
    }
    
    public void disableVertexAttribArray(int index) {
    	GLES20.glDisableVertexAttribArray(index);
    }
    
    /**
     * checkStateApply runs first so pending state reaches GL before the draw. The counters then
     * grow by one call and by an estimated triangle count.
     */
    public void drawArrays(int mode, int first, int count) {
    	// uniform check and apply
    	checkStateApply();
    	GLES20.glDrawArrays(mode, first, count);
    	++info[0];
    	// Triangle fans add count minus two and every other mode adds count/3. For example, a fan
    	// of 6 vertices adds 4 and a GL_TRIANGLES draw of 6 vertices adds 2.
    	info[1] += (mode==GLES20.GL_TRIANGLE_FAN ? count-2 : count/3);
    }
    
    /**
     * Indexed counterpart of drawArrays. offset is a byte offset into the bound element array
     * buffer, so indices come from a buffer object.
     */
    public void drawElements(int mode, int count, int type, int offset) {
    	checkStateApply();
    	GLES20.glDrawElements(mode, count, type, offset);
    	++info[0];
    	info[1] += (mode==GLES20.GL_TRIANGLE_FAN ? count-2 : count/3);
    }
    
    /**
     * Mirror of disable: calls glEnable only when glGetBooleanv reports the capability is off.
     */
    public void enable(int cap) {
    	GLES20.glGetBooleanv(cap, store, 0);
    	if (!store[0]) GLES20.glEnable(cap);
    }
    
    public void enableVertexAttribArray(int index) {
    	GLES20.glEnableVertexAttribArray(index);
    }
    
    public void flush() {
    	GLES20.glFlush();
    }
    
    public void framebufferRenderbuffer(int target, int attachment, int renderbufferTarget, int renderbuffer) {
    	GLES20.glFramebufferRenderbuffer(target, attachment, renderbufferTarget, renderbuffer);
    }
    
    public void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
    	GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }
    
    public void genBuffers(int n, int[] buffers, int offset) {
    	GLES20.glGenBuffers(n, buffers, offset);
    }

    public void genFramebuffers(int n, int[] framebuffers, int offset) {
    	GLES20.glGenFramebuffers(n, framebuffers, offset);
    }

    public void genRenderbuffers(int n, int[] renderbuffers, int offset) {
    	GLES20.glGenRenderbuffers(n, renderbuffers, offset);
    }

    public void genTextures(int n, int[] textures, int offset) {
    	GLES20.glGenTextures(n, textures, offset);
    }

    public void genVertexArrays(int n, int[] arrays, int offset) {
    	
    }

    public void generateMipmap(int target) {
    	GLES20.glGenerateMipmap(target);
    }
    
    public int getAttribLocation(int program, String name) {
    	return GLES20.glGetAttribLocation(program, name);
    }
    
    /**
     * Returns the requested blend mode, which may still be pending until the next draw applies it.
     */
    public int getBlendMode()
    {
    	return blend[3];
    }
    
    /**
     * Requested cull mode, possibly not yet applied.
     */
    public int getCullMode()
    {
    	return cull[3];
    }
    
    public int getError() {
    	return GLES20.glGetError();
    }
    
    public void getFloatv(int pname, float[] floatArray, int offset) {
    	GLES20.glGetFloatv(pname, floatArray, offset);
    }
    
    public void getIntegerv(int pname, int[] intArray, int offset) {
    	GLES20.glGetIntegerv(pname, intArray, offset);
    }
    
    /**
     * -1 before the first setProgram call.
     */
    public int getProgram() {
    	return currentProgram;
    }
    
    public Matrix4 getProjectionMatrix() {
    	return matrixProjection;
    }
    
    public String getString(int id) {
    	return GLES20.glGetString(id);
    }
    
    /**
     * Requested depth-test mode, possibly not yet applied.
     */
    public int getTestMode()
    {
    	return test[3];
    }
    
    public int getUniformLocation(int program, String uniform) {
    	return GLES20.glGetUniformLocation(program, uniform);
    }
    
    /**
     * Restarts the view-model from the view matrix rather than a true identity, discarding model
     * transforms while keeping the camera.
     */
    public void loadIdentity() {
    	matrixViewModel.fromMatrix(matrixView);
        matrixApply = false;
    }
    
    public void polygonOffset(float factor, float units) {
    	GLES20.glPolygonOffset(factor, units);
    }
    
    /**
     * Restores the last pushed view-model and flags it for upload. Popping an empty stack is
     * ignored and leaves the matrix as it is.
     */
    public void popMatrix() {
    	if (stackTop>0) {
	    	matrixViewModel.fromMatrix(matrixStack[--stackTop]);
	    	matrixApply = false;
    	}
    }
    
    /**
     * Restores the viewport saved by the matching pushViewPort, reading h, w, y, x in reverse push
     * order. With nothing pushed, vpIndex goes negative and the array access throws.
     */
    public void popViewPort() {
    	screenH=vpStack[--vpIndex];
    	screenW=vpStack[--vpIndex];
    	screenY=vpStack[--vpIndex];
    	screenX=vpStack[--vpIndex];
    	viewApply=false;
    }
    
    /**
     * Loads the view-model into the next preallocated slot. Beyond 64 nested pushes the call does
     * nothing, so the matching pop restores an older matrix. No upload is flagged because the
     * current matrix is unchanged.
     */
    public void pushMatrix() {
    	if (stackTop<matrixStack.length)
    		matrixStack[stackTop++].fromMatrix(matrixViewModel);
    }
    
    /**
     * Saves the current rectangle and makes x, y, w, h current, applied at the next draw. The new
     * size also feeds the projection helpers. A ninth nested push overruns vpStack and throws.
     */
    public void pushViewPort(int x,int y,int w,int h) {
    	vpStack[vpIndex++]=screenX;
    	vpStack[vpIndex++]=screenY;
    	vpStack[vpIndex++]=screenW;
    	vpStack[vpIndex++]=screenH;
    	screenX=x;
    	screenY=y;
    	screenW=w;
    	screenH=h;
    	viewApply=false;    	
    }
    
    public void readPixels(int x, int y, int width, int height, int format, int type, ByteBuffer buffer) {
    	GLES20.glReadPixels(x, y, width, height, format, type, buffer);
    }
    
    public void renderbufferStorage(int target, int internalFormat, int width, int height) {
    	GLES20.glRenderbufferStorage(target, internalFormat, width, height);
    }

    /**
     * Applies the rotation through matrixViewModel.rotate on top of earlier transforms and flags
     * the matrices for upload.
     */
    public void rotate(float angle,float x,float y,float z)
    {
        matrixViewModel.rotate(angle, x, y, z);
        matrixApply = false;
    }
    
    /**
     * Quaternion form of the same view-model rotation.
     */
    public void rotate(Quaternion quaternion)
    {
    	matrixViewModel.rotate(quaternion);
    	matrixApply = false;
    }
    
    /**
     * Scales the view-model through Matrix4.scale and flags the matrices for upload.
     */
    public void scale(float x,float y,float z)
    {
    	matrixViewModel.scale(x,y,z);
    	matrixApply = false;
    }
    
    public void scissor(int x, int y, int width, int height) {
    	GLES20.glScissor(x, y, width, height);
    }
   
    /**
     * Changes only alpha, keeping r, g and b; the whole four-float color is still uploaded at the
     * next draw.
     */
    public void setAlpha(float a) {
    	color[3] = a;
    	colorApply = false;
    }
    
    /**
     * Records the request without touching GL. blend[1] is +1 only when the applied mode is 0 and
     * the new mode is above 0, -1 for any request of 0, and 0 otherwise. blend[2] asks for a new
     * function when enabling a mode other than the applied one. For example, with mode 0 applied,
     * setBlendMode(1) gives {1, +1, 1, 1, 0}; after a draw, setBlendMode(2) gives {1, 0, 1, 2, 1},
     * so blending is not re-enabled but the function changes.
     */
    public void setBlendMode(int blendMode)
    {
        if(blend[3]==blendMode) return;
        blend[1]=(blendMode>0 ? (blend[4]==0 ? +1 : 0) : -1); // check whether enable/disable blend
        blend[2]=(blendMode>0 && blend[4]!=blendMode ? 1 : 0); // check whether need set blendfunc after enable
        blend[3]=blendMode;
        blend[0]=1;
    }
    
    /**
     * Uploaded as uni_Color at the next draw; setting it again before then costs no extra GL call.
     */
    public void setColor(float r,float g,float b,float a) {
    	color[0] = r;
    	color[1] = g;
    	color[2] = b;
    	color[3] = a;
        colorApply = false;
    }
    
    /**
     * Reads the first four elements as r, g, b, a.
     */
    public void setColor(float[] colors)
    {
    	for (int i=0;i<4;i++) {
    		color[i] = colors[i];
    	}
    	colorApply = false;
    }
    
    /**
     * Same deferred scheme as setBlendMode: repeating the requested mode returns at once, and 0
     * schedules disabling. A new positive mode schedules enabling when the applied mode was 0,
     * plus a glCullFace call.
     */
    public void setCullMode(int cullMode)
    {
        if(cull[3]==cullMode) return;
        cull[1]=(cullMode>0 ? (cull[4]==0 ? +1 : 0) : -1);
        cull[2]=(cullMode>0 && cull[4]!=cullMode ? 1 : 0);
        cull[3]=cullMode;
        cull[0]=1;
    }

    /**
     * Loads the view and writes its inverse into transMatrix through Matrix4.invert. The
     * view-model is not reset, so call loadIdentity afterwards to start from the new view.
     */
    public void setViewMatrix(Matrix4 matrix)
    {
    	matrixView.fromMatrix(matrix);
        matrixView.invert(transMatrix);
        matrixApply = false;
    }
    
    public void setViewModelMatrix(Matrix4 matrix)
    {
    	matrixViewModel.fromMatrix(matrix);
    	matrixApply = false;
    }
    
    /**
     * Binds the program. For ids above 0 it restores the cached locations, ties each present
     * sampler uni_TextureN to texture unit N, and marks matrices, color, args and mats dirty,
     * because uniform values belong to each program. Ids of 0 or below stop right after
     * glUseProgram and keep the previous locations and flags.
     */
    public void setProgram(int name) {
    	GLES20.glUseProgram(name);
        currentProgram = name;
        if(name<=0) return;
        // A program not created through createProgram has no entry, so the previous program's
        // locations stay in force.
        Location location = locationMap.get(locKey.setValue(name));
        if(location!=null) {
        	location.restore(this);
        }
    	for (int i=0;i<MaxTextures;i++) {
        	// glUniform1i affects only the program in use, which is why this runs after
        	// glUseProgram.
        	if(uni_Texture[i]!=-1) GLES20.glUniform1i(uni_Texture[i],i);
        }
    	matrixApply = false;
        colorApply = false;
        for(int i=0;i<MaxArgs;i++) argApply[i]=false;
        for(int i=0;i<MaxMats;i++) matApply[i]=false;
    }
    
    /**
     * Loads the new projection into the existing matrix and flags every derived matrix for upload.
     */
    public void setProjectionMatrix (Matrix4 matrixProjection)
    {
    	this.matrixProjection.fromMatrix(matrixProjection);
        matrixApply = false;
    }
    
    /**
     * Same scheme for the depth test. For example, with mode 1 applied, setTestMode(0) sets
     * test[1] to -1 and test[2] to 0, so the next draw only disables GL_DEPTH_TEST and leaves the
     * comparison unchanged.
     */
    public void setTestMode(int testMode)
    {
        if(test[3]==testMode) return;
        test[1]=(testMode>0 ? (test[4]==0 ? +1 : 0) : -1);
        test[2]=(testMode>0 && test[4]!=testMode ? 1 : 0);
        test[3]=testMode;
        test[0]=1;
    }
    
    public void texParameterf(int target, int pname, float param) {
    	GLES20.glTexParameterf(target, pname, param);
    }
    
    public void texImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, ByteBuffer buffer) {
   	GLES20.glTexImage2D(target, level, internalFormat, width, height, border, format, type, buffer);
    }
    
    public void texSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
            int format, int type, ByteBuffer pixels) {
    	// upload with no program bound, then restore the previous one
    	int pgr = currentProgram;
    	setProgram(0);
    	GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
    	// setProgram(pgr) also marks every uniform dirty, so the next draw re-sends them all. If
    	// pgr was 0 or below, it stops after glUseProgram.
    	setProgram(pgr);
    }
    
    /**
     * Translates the view-model through Matrix4.translate on top of earlier transforms and flags
     * the matrices for upload.
     */
    public void translate(float x,float y,float z)
    {
        matrixViewModel.translate(x,y,z);
        matrixApply = false;
    }
    
    /**
     * Direct setters bypass the dirty flags. A value sent this way to an automatically managed
     * name can be replaced at a later draw when that name's flag is set.
     */
    public void uniform4f(int location, float v0, float v1, float v2, float v3) {
    	GLES20.glUniform4f(location, v0, v1, v2, v3);
    }
    
    public void uniform4fv(int location, int count, FloatBuffer value) {
    	GLES20.glUniform4fv(location, count, value);
    }
    
    public void uniform4fv (int location, int count, float[] value, int offset) {
    	GLES20.glUniform4fv(location, count, value, offset);
    }
    
    public void uniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
    	GLES20.glUniformMatrix4fv(location, count, transpose, value);
    }
    
    public void uniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
    	GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
    }
    
    /**
     * Builds the projection from the current screenW and screenH through fromFrustum, giving the
     * vertical extents as screenH then 0 and the final flag true. It then resets the view to
     * identity and restarts the view-model from it. transMatrix keeps whatever setViewMatrix last
     * stored.
     */
    public void useOrthoProjection(float near, float far)
    {
    	matrixProjection.fromFrustum(0f,screenW,screenH,0f,near,far,true);
        matrixView.loadIdentity();
    	matrixViewModel.fromMatrix(matrixView);
        matrixApply = false;
    }
    
    /**
     * Half the field of view sets the near-plane half height h = near * tan(fovy/2), and the
     * aspect ratio scales h to the half width. With fovy 60, near 1 and an 800 by 600 viewport, h
     * is about 0.577 and w about 0.770. The camera sits at (0, 0, near) looking at the origin with
     * +y up, and the view-model restarts from that view.
     */
    public void usePerspectiveProjection(float fovy, float near, float far)
    {
        double rFovy=Math.toRadians(fovy/2);
        float h=near*(float)Math.tan(rFovy);
        // The float cast keeps the aspect ratio fractional; integer division of 800 by 600 would
        // give 1. A screenH of 0 yields an infinite or NaN width.
        float w=(float)screenW/screenH*h;
    	matrixProjection.fromFrustum(-w,w,-h,h,near,far,false);
    	matrixView.lookAt(0, 0, near, 0, 0, 0, 0, 1, 0);
    	matrixViewModel.fromMatrix(matrixView);
        matrixApply = false;
    }
    
    /**
     * The offset form reads from the bound GL_ARRAY_BUFFER at that byte offset, while the
     * ByteBuffer form below reads from client memory.
     */
    public void vertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
    	GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset);
    }
    
    public void vertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, ByteBuffer ptr) {
    	GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
    }
}
