/*
 * Stand-in for the native library dvstarter, which is the maker's and can't be had. It serves
 * DataViewer's natives: getJarFileName hands over the bytes of the jar that the system property
 * dvstarter.jar names, byteToClass defines a class in the DataViewer loader, and runDV starts the
 * jar's Main-Class through that loader.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* prints a pending exception to standard error; 1 if there was one */
static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_DataViewer_getJarFileName(JNIEnv *env, jobject self)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring prop = (*env)->CallStaticObjectMethod(env, sys,
            (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "dvstarter.jar"));
    jclass missing = (*env)->FindClass(env, "java/io/FileNotFoundException");
    if (!prop) {
        (*env)->ThrowNew(env, missing, "the system property dvstarter.jar names no jar");
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, prop, NULL);
    char text[4200];
    snprintf(text, sizeof text, "%s cannot be read", name);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, prop, name);
    long size = -1;
    char *data = NULL;
    if (f && fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc(size + 1);
        if (fread(data, 1, size, f) != (size_t) size) size = -1;
    }
    if (f) fclose(f);
    jbyteArray bytes = NULL;
    if (size < 0) {
        (*env)->ThrowNew(env, missing, text);
    } else {
        bytes = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, bytes, 0, size, (jbyte *) data);
    }
    free(data);
    return bytes;
}

JNIEXPORT jclass JNICALL Java_DataViewer_byteToClass(JNIEnv *env, jobject self, jbyteArray classData, jstring className)
{
    const char *name = (*env)->GetStringUTFChars(env, className, NULL);
    char *internal = strdup(name);
    (*env)->ReleaseStringUTFChars(env, className, name);
    for (char *c = internal; *c; c++)
        if (*c == '.') *c = '/';
    jsize size = (*env)->GetArrayLength(env, classData);
    jbyte *bytes = (*env)->GetByteArrayElements(env, classData, NULL);
    jclass c = (*env)->DefineClass(env, internal, self, bytes, size);
    (*env)->ReleaseByteArrayElements(env, classData, bytes, JNI_ABORT);
    free(internal);
    return c;
}

JNIEXPORT void JNICALL Java_DataViewer_runDV(JNIEnv *env, jclass cls, jobjectArray args)
{
    jobject loader = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (failed(env)) return;
    jobject in = (*env)->CallObjectMethod(env, loader,
            (*env)->GetMethodID(env, cls, "getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;"),
            (*env)->NewStringUTF(env, "META-INF/MANIFEST.MF"));
    if (failed(env)) return;
    jclass mc = (*env)->FindClass(env, "java/util/jar/Manifest");
    jobject manifest = (*env)->NewObject(env, mc, (*env)->GetMethodID(env, mc, "<init>", "(Ljava/io/InputStream;)V"), in);
    if (failed(env)) return;
    jobject attributes = (*env)->CallObjectMethod(env, manifest,
            (*env)->GetMethodID(env, mc, "getMainAttributes", "()Ljava/util/jar/Attributes;"));
    jclass ac = (*env)->FindClass(env, "java/util/jar/Attributes");
    jstring main = (*env)->CallObjectMethod(env, attributes,
            (*env)->GetMethodID(env, ac, "getValue", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "Main-Class"));
    if (!main && !(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ClassNotFoundException"), "the jar holds no Main-Class");
    if (failed(env)) return;
    jclass app = (*env)->CallObjectMethod(env, loader,
            (*env)->GetMethodID(env, cls, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"), main);
    if (failed(env)) return;
    jmethodID entry = (*env)->GetStaticMethodID(env, app, "main", "([Ljava/lang/String;)V");
    if (failed(env)) return;
    (*env)->CallStaticVoidMethod(env, app, entry, args);
    failed(env);
}
