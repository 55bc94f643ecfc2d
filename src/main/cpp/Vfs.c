/* Native library "Vfs", loaded by app.util.CropRectCalculator; it declares no native method. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
