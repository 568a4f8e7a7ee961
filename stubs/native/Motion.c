/*
 * Stand-in for the camera plug-in's native library (libMotion): the JNI side of CameraProcess.
 * It keeps the preview size, and fills the display frames with the preview's luminance as opaque
 * grey ARGB pixels, scaled to each frame's size and mirrored as last set.
 */
#include <jni.h>

static int previewWidth = 0;
static int previewHeight = 0;
static int mirrorHor = 0;
static int mirrorVert = 0;
static jboolean higherResRequested = JNI_FALSE;

/* The work buffer is the preview divided by the Java side's getRatioPreviewToDisplay(). */
static int ratio(JNIEnv *env, jobject self)
{
  jclass cls = (*env)->GetObjectClass(env, self);
  return (*env)->CallIntMethod(env, self, (*env)->GetMethodID(env, cls, "getRatioPreviewToDisplay", "()I"));
}

static void fill(JNIEnv *env, jbyteArray frame, jintArray out, int width, int height)
{
  if (out == NULL || width <= 0 || height <= 0)
    return;
  jbyte *luma = (*env)->GetByteArrayElements(env, frame, NULL);
  jint *pixels = (*env)->GetIntArrayElements(env, out, NULL);
  for (int y = 0; y < height; y++) {
    for (int x = 0; x < width; x++) {
      int sx = (mirrorHor ? width - 1 - x : x) * previewWidth / width;
      int sy = (mirrorVert ? height - 1 - y : y) * previewHeight / height;
      jint grey = (unsigned char) luma[sy * previewWidth + sx];
      pixels[y * width + x] = (jint) (0xFF000000u | (grey << 16) | (grey << 8) | grey);
    }
  }
  (*env)->ReleaseIntArrayElements(env, out, pixels, 0);
  (*env)->ReleaseByteArrayElements(env, frame, luma, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_doNativeProcessing(JNIEnv *env, jobject self, jbyteArray frame)
{
  /* The plain case hands nothing back to Java. */
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_doNativeProcessingExt(JNIEnv *env, jobject self, jbyteArray frame, jintArray displayed)
{
  int r = ratio(env, self);
  fill(env, frame, displayed, previewWidth / r, previewHeight / r);
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_doNativeProcessingExtWithHigherRes(JNIEnv *env, jobject self, jbyteArray frame, jintArray displayed, jintArray displayed2)
{
  Java_com_solmeno_Motion_CameraProcess_doNativeProcessingExt(env, self, frame, displayed);
  fill(env, frame, displayed2, previewWidth, previewHeight);
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_setupBuffers(JNIEnv *env, jobject self, jint width, jint height)
{
  previewWidth = width;
  previewHeight = height;
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_unsetupBuffers(JNIEnv *env, jobject self)
{
  previewWidth = 0;
  previewHeight = 0;
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_toggleHigherResPreviewRequest(JNIEnv *env, jobject self)
{
  higherResRequested = !higherResRequested;
}

JNIEXPORT jboolean JNICALL Java_com_solmeno_Motion_CameraProcess_higherResPreviewRequested(JNIEnv *env, jobject self)
{
  return higherResRequested;
}

JNIEXPORT jint JNICALL Java_com_solmeno_Motion_CameraProcess_getWorkBufferWidth(JNIEnv *env, jobject self)
{
  return previewWidth / ratio(env, self);
}

JNIEXPORT jint JNICALL Java_com_solmeno_Motion_CameraProcess_getWorkBufferHeight(JNIEnv *env, jobject self)
{
  return previewHeight / ratio(env, self);
}

JNIEXPORT jint JNICALL Java_com_solmeno_Motion_CameraProcess_getHigherResBufferWidth(JNIEnv *env, jobject self)
{
  return previewWidth;
}

JNIEXPORT jint JNICALL Java_com_solmeno_Motion_CameraProcess_getHigherResBufferHeight(JNIEnv *env, jobject self)
{
  return previewHeight;
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_setMirrorHor(JNIEnv *env, jobject self)
{
  mirrorHor = 1;
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_setMirrorVert(JNIEnv *env, jobject self)
{
  mirrorVert = 1;
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_clearMirrorHorVert(JNIEnv *env, jobject self)
{
  mirrorHor = 0;
  mirrorVert = 0;
}
