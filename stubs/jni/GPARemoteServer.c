/*
 * Stand-in for libGPARemoteServer, the desktop tool's native system-view server, which can't be had here.
 * It holds the two JNI functions that SystemView declares and runs no server: whether one runs is kept in
 * SystemView's own field mServerHandle. The Maven build compiles it into target/jni.
 */
#include <jni.h>

static jfieldID serverHandle(JNIEnv *env, jobject systemView)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, systemView), "mServerHandle", "J");
}

/* Returns 0 and sets the handle when no server runs; 1 when one already does. */
JNIEXPORT jint JNICALL Java_com_intel_gpa_packageinfo_SystemView_startServer(JNIEnv *env, jobject systemView)
{
    jfieldID handle = serverHandle(env, systemView);
    if ((*env)->GetLongField(env, systemView, handle) != 0)
    {
        return 1;
    }
    (*env)->SetLongField(env, systemView, handle, 1);
    return 0;
}

/* Returns 0 and clears the handle when a server runs; 2 when none does. */
JNIEXPORT jint JNICALL Java_com_intel_gpa_packageinfo_SystemView_stopServer(JNIEnv *env, jobject systemView)
{
    jfieldID handle = serverHandle(env, systemView);
    if ((*env)->GetLongField(env, systemView, handle) == 0)
    {
        return 2;
    }
    (*env)->SetLongField(env, systemView, handle, 0);
    return 0;
}
