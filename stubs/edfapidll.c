/*
 * Stand-in for the native library edfapidll, which is the maker's and can't be had. It serves
 * edf2ascGUI's natives: runedf2asc converts each recording to ASC text through
 * com.renritor.edfapi.EDF (read by the edfapi stand-in, formatted by the library's own classes)
 * with the options of FlagOptionAdapter; getEDFAPIVersion names this stand-in; openDocument hands
 * an existing file to the desktop's opener, xdg-open.
 */
#include <jni.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>

extern char **environ;

#define EDF "com/renritor/edfapi/EDF"

static void print_log(JNIEnv *env, jclass gui, const char *text)
{
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, gui, (*env)->GetStaticMethodID(env, gui, "printLog", "(Ljava/lang/String;)V"), s);
    (*env)->DeleteLocalRef(env, s);
}

static void progress(JNIEnv *env, jclass gui, int percent)
{
    (*env)->CallStaticIntMethod(env, gui, (*env)->GetStaticMethodID(env, gui, "progressUpdate", "(I)I"), percent);
}

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static jobject make(JNIEnv *env, const char *cls, const char *sig, ...)
{
    va_list args;
    jclass c = (*env)->FindClass(env, cls);
    va_start(args, sig);
    jobject o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), args);
    va_end(args);
    return o;
}

/* logs a pending exception and clears it; 1 if there was one */
static int failed(JNIEnv *env, jclass gui)
{
    jthrowable e = (*env)->ExceptionOccurred(env);
    if (!e) return 0;
    (*env)->ExceptionClear(env);
    jstring s = call(env, e, "toString", "()Ljava/lang/String;");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char text[4200];
    snprintf(text, sizeof text, "%s\n", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    print_log(env, gui, text);
    return 1;
}

/* writes <name>.asc into outdir, or beside the recording when outdir is NULL */
static int convert(JNIEnv *env, jclass gui, jobject options, const char *path, const char *outdir)
{
    char text[8400], asc[4200];
    snprintf(text, sizeof text, "processing file %s\n", path);
    print_log(env, gui, text);

    jclass oc = (*env)->GetObjectClass(env, options);
    jboolean events = (*env)->CallBooleanMethod(env, options, (*env)->GetMethodID(env, oc, "eventsEnabled", "()Z"));
    jboolean samples = (*env)->CallBooleanMethod(env, options, (*env)->GetMethodID(env, oc, "samplesEnabled", "()Z"));
    jint sceneCam = (*env)->GetIntField(env, options, (*env)->GetFieldID(env, oc, "sceneCam", "I"));
    jobject encoding = (*env)->GetObjectField(env, options, (*env)->GetFieldID(env, oc, "encoding", "Ljava/lang/String;"));
    jobject edf = make(env, EDF, "(Lcom/renritor/edfapi/OptionInterface;Ljava/lang/String;IZZI)V", options,
            (*env)->NewStringUTF(env, path), 2, events, samples, sceneCam);
    if (failed(env, gui)) return 1;

    const char *name = strrchr(path, '/');
    name = name ? name + 1 : path;
    if (outdir) snprintf(asc, sizeof asc, "%s/%.*s.asc", outdir, (int) strlen(name) - 4, name);
    else snprintf(asc, sizeof asc, "%.*s.asc", (int) strlen(path) - 4, path);
    jobject out = make(env, "java/io/FileOutputStream", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, asc));
    jobject writer = out ? make(env, "java/io/OutputStreamWriter", "(Ljava/io/OutputStream;Ljava/lang/String;)V", out, encoding) : NULL;
    if (failed(env, gui)) return 1;

    jclass wc = (*env)->GetObjectClass(env, writer), ec = (*env)->GetObjectClass(env, edf);
    jmethodID write = (*env)->GetMethodID(env, wc, "write", "(Ljava/lang/String;)V");
    jmethodID next = (*env)->GetMethodID(env, ec, "getNextData", "()I");
    jmethodID data = (*env)->GetMethodID(env, ec, "getFloatData", "()Lcom/renritor/edfapi/EDFElement;");
    jint count = (*env)->CallIntMethod(env, edf, (*env)->GetMethodID(env, ec, "getItemCount", "()I"));
    jobject preamble = call(env, edf, "getPreambleText", "()Ljava/lang/String;");
    (*env)->CallVoidMethod(env, writer, write, preamble);
    int done = 0, shown = -1;
    while (!(*env)->ExceptionCheck(env) && (*env)->CallIntMethod(env, edf, next) != 0) {
        jobject element = (*env)->CallObjectMethod(env, edf, data);
        jobject line = element ? call(env, element, "toString", "()Ljava/lang/String;") : NULL;
        if (line) (*env)->CallVoidMethod(env, writer, write, line);
        (*env)->DeleteLocalRef(env, element);
        (*env)->DeleteLocalRef(env, line);
        int percent = ++done * 100 / (count + 1);
        if (percent != shown) progress(env, gui, shown = percent);
    }
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, writer, (*env)->GetMethodID(env, wc, "close", "()V"));
    if (failed(env, gui)) return 1;
    (*env)->CallVoidMethod(env, edf, (*env)->GetMethodID(env, ec, "closeEDFFile", "()V"));
    progress(env, gui, 100);
    snprintf(text, sizeof text, "wrote %s\n", asc);
    print_log(env, gui, text);
    return 0;
}

JNIEXPORT jint JNICALL Java_edf2ascGUI_runedf2asc(JNIEnv *env, jclass gui, jobjectArray args)
{
    jobject options = make(env, "FlagOptionAdapter", "([Ljava/lang/String;)V", args);
    if (failed(env, gui)) return 1;
    jsize n = (*env)->GetArrayLength(env, args);
    const char *outdir = NULL;
    jstring dir = NULL;
    for (jsize i = 1; i + 1 < n && !dir; i++) {
        jstring a = (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, a, NULL);
        if (strcmp(c, "-p") == 0) dir = (*env)->GetObjectArrayElement(env, args, i + 1);
        (*env)->ReleaseStringUTFChars(env, a, c);
    }
    if (dir) outdir = (*env)->GetStringUTFChars(env, dir, NULL);
    int rc = 0;
    for (jsize i = 1; i < n && rc == 0; i++) {
        jstring a = (*env)->GetObjectArrayElement(env, args, i);
        const char *path = (*env)->GetStringUTFChars(env, a, NULL);
        int skip = !*path || *path == '-';
        if (strcmp(path, "-p") == 0) i++;
        if (!skip) rc = convert(env, gui, options, path, outdir);
        (*env)->ReleaseStringUTFChars(env, a, path);
        (*env)->DeleteLocalRef(env, a);
    }
    if (dir) (*env)->ReleaseStringUTFChars(env, dir, outdir);
    return rc;
}

JNIEXPORT jstring JNICALL Java_edf2ascGUI_getEDFAPIVersion(JNIEnv *env, jclass gui)
{
    return (*env)->NewStringUTF(env, "stand-in EDF API 1.0");
}

JNIEXPORT jboolean JNICALL Java_edf2ascGUI_openDocument(JNIEnv *env, jclass gui, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    char text[4200];
    pid_t pid;
    int opened = 0;
    if (stat(p, &st) != 0) {
        snprintf(text, sizeof text, "%s was not found", p);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/FileNotFoundException"), text);
    } else {
        /* a shell that leaves xdg-open running on its own, so no child waits to be reaped */
        char *argv[] = { "sh", "-c", "xdg-open \"$0\" >/dev/null 2>&1 &", (char *) p, NULL };
        opened = posix_spawnp(&pid, "sh", NULL, NULL, argv, environ) == 0;
        if (opened) waitpid(pid, NULL, 0);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return opened;
}
