package com.ralrotor.app.ui.view;

import android.content.Context;
import android.opengl.GLES20;
import android.support.annotation.NonNull;

import com.android.grafika.gles.GlUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * Wraps a GLES shader program and caches its attribute and uniform locations
 */
public class GLProgram {

  /** Provided program handle by OpenGL ES */
  private int programHandle;

  /** Map of attributes in shader program */
  private HashMap<String, Integer> attributeMap = new HashMap<>();

  /** Map of uniforms in shader program */
  private HashMap<String, Integer> uniformMap = new HashMap<>();

  /**
   * Construct a program from two shader filenames
   * Note:  The shader source code must be in the assets directory
   * @param context context to access the assets
   * @param vertexShaderFN vertex Shader Filename, including extension
   * @param fragmentShaderFN fragment Shader Filename, including extension
   */
  public GLProgram(@NonNull Context context, @NonNull String vertexShaderFN, @NonNull String fragmentShaderFN) {
    // The shader sources are loaded from the assets directory. A failed build yields handle 0,
    // which init rejects.
    programHandle = GlUtil.createProgram(context, vertexShaderFN, fragmentShaderFN);
    init();
  }

  /**
   * Construct a program from two shaders' source code
   * @param vertexShader vertex Shader Source code
   * @param fragmentShader fragment Shader Source code
   */
  public GLProgram(@NonNull String vertexShader, @NonNull String fragmentShader) {
    programHandle = GlUtil.createProgram(vertexShader, fragmentShader);
    init();
  }

  private void init() {
    // GL never hands out 0 as a program name, so 0 signals failure.
    if (programHandle == 0) {
      throw new RuntimeException("OPENGL - Failed to create program");
    }
  }

  /**
   * Use OpenGL with the program object as the current rendering state.
   */
  public void use() {
    // Like every GLES20 call, this needs a current GL context on the calling thread.
    GLES20.glUseProgram(programHandle);
  }

  /**
   * Get the location of an attribute in the shader
   * @param attributeName the name of the variable
   * @return location pointed to by handle into shader data
   */
  public int getAttributeLocation(@NonNull String attributeName) {
    // Only found locations are cached, so each name costs one GL query.
    if (!attributeMap.containsKey(attributeName)) {
      int location = GLES20.glGetAttribLocation(programHandle, attributeName);
      // GL also returns -1 for variables the shader compiler dropped as unused, so declaring a
      // name in the source is not enough.
      if (location < 0) {
        throw new RuntimeException(String.format(Locale.US, "Could not find attribute '%s' in program", attributeName));
      }
      attributeMap.put(attributeName, location);
    }
    return attributeMap.get(attributeName);
  }

  /**
   * Get the location of an uniform in the shader
   * @param uniformName the name of the variable
   * @return location pointed to by handle into shader data
   */
  public int getUniformLocation(@NonNull String uniformName) {
    if (!uniformMap.containsKey(uniformName)) {
      int location = GLES20.glGetUniformLocation(programHandle, uniformName);
      if (location < 0) {
        throw new RuntimeException(String.format(Locale.US, "Could not find uniform '%s' in program", uniformName));
      }
      uniformMap.put(uniformName, location);
    }
    return uniformMap.get(uniformName);
  }
}
