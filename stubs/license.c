/*
 * Stand-in for the maker's libLICENSE.so, which can't be had. It binds
 * MakeLicense.autoMakeLicense and always refuses: it returns false and writes nothing.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_mibevik_expedition_ndk_MakeLicense_autoMakeLicense(JNIEnv *env, jobject self,
                                                           jstring zipPath, jstring licensePath)
{
    (void) env;
    (void) self;
    (void) zipPath;
    (void) licensePath;
    return JNI_FALSE;
}
