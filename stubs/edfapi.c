/*
 * Stand-in for the native library edfapi, which is the maker's and can't be had. It serves the
 * native methods of com.renritor.edfapi.EDF and DefaultOptionAdapter.getFloatValue0, and reads a
 * plain-text stand-in of a recording (UTF-8) instead of the binary format:
 *   - blank lines and lines starting with '#' are skipped, lines starting with "**" are the
 *     preamble, and "REVISION n" gives getRevision (0 without one);
 *   - every other line is one item: its code (30 RecordingInfo, 200 Sample, any other an Event
 *     of that type), then the values in the order of the parameters of that class's private
 *     static getFilledObject after the object. A Sample's arrays are left/right pairs and hdata
 *     is 4 values. In an Event line, the first value that is neither a number nor '.' starts the
 *     message text, which runs to the end of the line;
 *   - '.' is a missing value, handed over as 1E+08; values left off at the end are missing
 *     (floats) or 0 (integers); integers may be written as 0x hex.
 * Items are numbered from 0 in file order, after the load filter; an item's time is its first
 * value after the code.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EDF_NAN 1e8
#define MAXV 64

typedef struct { int code, n; double v[MAXV]; char *msg; } Item;
typedef struct { int first, end; } Span;
typedef struct {
    Item *items; int count;
    char *preamble; int revision;
    int pos, last;
    Span *trials; int ntrials, trial;
    int *marks; int nmarks;
} Rec;

/* getFilledObject's parameters after the object: I int, S short, B byte, F float, D double,
   f float[2] (left, right), h short[4], c the item code as short, T the message */
static const char *REC_LAYOUT = "IBBBBBFBBII";
static const char *SAMPLE_LAYOUT = "DS" "fffffff" "FFSSSS" "h" "S" "ffffffffffff";
static const char *EVENT_LAYOUT = "IcSSII" "FFFFF" "FFFFF" "FFFFF" "FFFF" "FFFF" "SSSSS" "T";
#define PKG "com/renritor/edfapi/"

static locale_t c_locale(void)
{
    static locale_t c;
    if (!c) c = newlocale(LC_ALL_MASK, "C", (locale_t) 0);
    return c;
}

static int width(char k) { return k == 'f' ? 2 : k == 'h' ? 4 : (k == 'c' || k == 'T') ? 0 : 1; }

static const char *layout_of(int code)
{
    return code == 30 ? REC_LAYOUT : code == 200 ? SAMPLE_LAYOUT : EVENT_LAYOUT;
}

/* the index-th value of the item, or its stand-in when left off */
static double value(const Item *it, int index, int is_float)
{
    return index < it->n ? it->v[index] : is_float ? EDF_NAN : 0;
}

/* the JNI type of a layout letter */
static const char *jtype(char k)
{
    switch (k) {
    case 'f': return "[F";
    case 'h': return "[S";
    case 'c': return "S";
    case 'T': return "Ljava/lang/String;";
    case 'I': return "I";
    case 'S': return "S";
    case 'B': return "B";
    case 'F': return "F";
    default: return "D";
    }
}

static double item_time(const Rec *r, int i) { return r->items[i].n > 0 ? r->items[i].v[0] : 0; }

static int state_of(const Item *it) { return (int) value(it, 1, 0); }

/* Parses one item line; 0 when it doesn't parse. */
static int parse_item(char *line, Item *it)
{
    int max = 0, first = 1;
    memset(it, 0, sizeof *it);
    for (char *p = line;;) {
        while (*p == ' ' || *p == '\t') p++;
        if (!*p) return !first;
        char *end = p, *num_end;
        while (*end && *end != ' ' && *end != '\t') end++;
        double d = strtod(p, &num_end);
        int dot = end - p == 1 && *p == '.';
        if (!dot && num_end != end) {
            if (first || it->code == 30 || it->code == 200) return 0;
            it->msg = strdup(p);
            return 1;
        }
        if (first) {
            it->code = (int) d;
            for (const char *l = layout_of(it->code); *l; l++) max += width(*l);
            first = 0;
        } else {
            if (it->n == max) return 0;
            it->v[it->n++] = dot ? EDF_NAN : d;
        }
        p = end;
    }
}

static void add_trial(Rec *r, int first, int end)
{
    r->trials = realloc(r->trials, (r->ntrials + 1) * sizeof(Span));
    r->trials[r->ntrials].first = first;
    r->trials[r->ntrials++].end = end;
}

/* each recording block, a START through the next END, is a trial */
static void block_trials(Rec *r)
{
    for (int i = 0; i < r->count; i++) {
        if (r->items[i].code != 30 || state_of(&r->items[i]) == 0) continue;
        int j = i + 1;
        while (j < r->count && !(r->items[j].code == 30 && state_of(&r->items[j]) == 0)) j++;
        add_trial(r, i, j < r->count ? j + 1 : r->count);
    }
}

static int message_starts(const Item *it, const char *text)
{
    return it->code == 24 && it->msg && strncmp(it->msg, text, strlen(text)) == 0;
}

static void free_rec(Rec *r)
{
    for (int i = 0; i < r->count; i++) free(r->items[i].msg);
    free(r->items);
    free(r->preamble);
    free(r->trials);
    free(r->marks);
    free(r);
}

static Rec *load(const char *path, int events, int samples, char *error, size_t size)
{
    FILE *f = fopen(path, "rb");
    if (!f) {
        snprintf(error, size, "%s: the recording cannot be read", path);
        return NULL;
    }
    Rec *r = calloc(1, sizeof(Rec));
    char *line = NULL;
    size_t cap = 0, plen = 0;
    int number = 0;
    r->preamble = calloc(1, 1);
    r->trial = r->last = -1;
    while (getline(&line, &cap, f) >= 0) {
        number++;
        line[strcspn(line, "\r\n")] = 0;
        char *p = line + strspn(line, " \t");
        if (!*p || *p == '#') continue;
        if (strncmp(p, "**", 2) == 0) {
            r->preamble = realloc(r->preamble, plen + strlen(line) + 2);
            plen += sprintf(r->preamble + plen, "%s\n", line);
            continue;
        }
        if (sscanf(p, "REVISION %d", &r->revision) == 1) continue;
        Item it;
        if (!parse_item(p, &it)) {
            snprintf(error, size, "%s, line %d: not a recording item", path, number);
            free(it.msg);
            free(line);
            fclose(f);
            free_rec(r);
            return NULL;
        }
        if ((it.code == 200 && !samples) || (it.code != 200 && it.code != 30 && !events)) {
            free(it.msg);
            continue;
        }
        r->items = realloc(r->items, (r->count + 1) * sizeof(Item));
        r->items[r->count++] = it;
    }
    free(line);
    fclose(f);
    block_trials(r);
    return r;
}

static jfieldID handle_field(JNIEnv *env, jobject edf)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, edf), "edfID", "J");
}

static Rec *rec(JNIEnv *env, jobject edf)
{
    return (Rec *) (intptr_t) (*env)->GetLongField(env, edf, handle_field(env, edf));
}

/* calls the element class's getFilledObject with the item's values */
static void fill(JNIEnv *env, jobject element, const char *cls, const char *layout, const Item *it)
{
    jvalue a[48];
    char sig[160];
    int k = 0, v = 0, s = sprintf(sig, "(L%s;", cls);
    a[k++].l = element;
    for (const char *l = layout; *l; l++, k++) {
        switch (*l) {
        case 'I': a[k].i = (jint) value(it, v, 0); break;
        case 'S': a[k].s = (jshort) (jint) value(it, v, 0); break;
        case 'B': a[k].b = (jbyte) (jint) value(it, v, 0); break;
        case 'F': a[k].f = (jfloat) value(it, v, 1); break;
        case 'D': a[k].d = value(it, v, 1); break;
        case 'c': a[k].s = (jshort) it->code; break;
        case 'T': a[k].l = it->msg ? (*env)->NewStringUTF(env, it->msg) : NULL; break;
        case 'f': {
            jfloat pair[2] = { (jfloat) value(it, v, 1), (jfloat) value(it, v + 1, 1) };
            a[k].l = (*env)->NewFloatArray(env, 2);
            (*env)->SetFloatArrayRegion(env, a[k].l, 0, 2, pair);
            break;
        }
        case 'h': {
            jshort four[4];
            for (int i = 0; i < 4; i++) four[i] = (jshort) (jint) value(it, v + i, 0);
            a[k].l = (*env)->NewShortArray(env, 4);
            (*env)->SetShortArrayRegion(env, a[k].l, 0, 4, four);
            break;
        }
        }
        v += width(*l);
        s += sprintf(sig + s, "%s", jtype(*l));
    }
    strcpy(sig + s, ")V");
    jclass c = (*env)->FindClass(env, cls);
    (*env)->CallStaticVoidMethodA(env, c, (*env)->GetStaticMethodID(env, c, "getFilledObject", sig), a);
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_getEDFFile(JNIEnv *env, jobject self, jstring path,
        jint consistency, jboolean events, jboolean samples, jint sceneCam)
{
    char error[4200];
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    locale_t old = uselocale(c_locale());
    Rec *r = load(p, events, samples, error, sizeof error);
    uselocale(old);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!r) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), error);
        return -1;
    }
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) r);
    return 0;
}

JNIEXPORT void JNICALL Java_com_renritor_edfapi_EDF_closeEDFFile(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    if (!r) return;
    free_rec(r);
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_getNextData0(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    if (!r || r->pos >= r->count) return 0;
    r->last = r->pos++;
    return r->items[r->last].code;
}

JNIEXPORT void JNICALL Java_com_renritor_edfapi_EDF_getFloatData(JNIEnv *env, jobject self, jobject element, jint code)
{
    Rec *r = rec(env, self);
    if (!r || r->last < 0) return;
    fill(env, element, code == 30 ? PKG "RecordingInfo" : code == 200 ? PKG "Sample" : PKG "Event", layout_of(code),
            &r->items[r->last]);
}

JNIEXPORT jstring JNICALL Java_com_renritor_edfapi_EDF_getPreambleText(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    return (*env)->NewStringUTF(env, r ? r->preamble : "");
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_getRevision(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    return r ? r->revision : 0;
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_getItemCount(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    return r ? r->count : 0;
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_setTrialIdentifiers(JNIEnv *env, jobject self, jstring start, jstring end)
{
    Rec *r = rec(env, self);
    if (!r) return 0;
    const char *s = (*env)->GetStringUTFChars(env, start, NULL), *e = (*env)->GetStringUTFChars(env, end, NULL);
    r->ntrials = 0;
    r->trial = -1;
    for (int i = 0; i < r->count; i++) {
        if (!message_starts(&r->items[i], s)) continue;
        int j = i + 1;
        while (j < r->count && !message_starts(&r->items[j], e)) j++;
        add_trial(r, i, j < r->count ? j + 1 : r->count);
    }
    (*env)->ReleaseStringUTFChars(env, start, s);
    (*env)->ReleaseStringUTFChars(env, end, e);
    return r->ntrials;
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_getTrialCount(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    return r ? r->ntrials : 0;
}

/* fills EDF's trialObject with trial i, makes it current and reads on from its first item */
static jobject to_trial(JNIEnv *env, jobject self, int i)
{
    Rec *r = rec(env, self);
    if (!r || i < 0 || i >= r->ntrials) return NULL;
    Span t = r->trials[i];
    jobject trial = (*env)->GetObjectField(env, self,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "trialObject", "L" PKG "Trial;"));
    jobject info = NULL;
    for (int j = t.first; j < t.end && !info; j++) {
        if (r->items[j].code != 30 || state_of(&r->items[j]) == 0) continue;
        jclass ri = (*env)->FindClass(env, PKG "RecordingInfo");
        info = (*env)->NewObject(env, ri, (*env)->GetMethodID(env, ri, "<init>", "(L" PKG "EDF;)V"), self);
        fill(env, info, PKG "RecordingInfo", REC_LAYOUT, &r->items[j]);
    }
    jclass tc = (*env)->FindClass(env, PKG "Trial");
    (*env)->CallStaticVoidMethod(env, tc,
            (*env)->GetStaticMethodID(env, tc, "getFilledObject", "(L" PKG "Trial;IIL" PKG "RecordingInfo;II)V"),
            trial, (jint) item_time(r, t.first), (jint) item_time(r, t.end - 1), info, t.first, t.end);
    r->trial = i;
    r->pos = t.first;
    return trial;
}

JNIEXPORT jobject JNICALL Java_com_renritor_edfapi_EDF_jumpToTrial(JNIEnv *env, jobject self, jint i)
{
    return to_trial(env, self, i);
}

JNIEXPORT jobject JNICALL Java_com_renritor_edfapi_EDF_gotoPreviousTrial(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    return r ? to_trial(env, self, r->trial - 1) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_renritor_edfapi_EDF_gotoNextTrial(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    return r ? to_trial(env, self, r->trial + 1) : NULL;
}

/* the trial whose first (edge 0) or last (edge 1) item has time t */
static jobject trial_at(JNIEnv *env, jobject self, jint t, int edge)
{
    Rec *r = rec(env, self);
    for (int i = 0; r && i < r->ntrials; i++)
        if ((jint) item_time(r, edge ? r->trials[i].end - 1 : r->trials[i].first) == t) return to_trial(env, self, i);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_renritor_edfapi_EDF_gotoTrialWithStartTime(JNIEnv *env, jobject self, jint t)
{
    return trial_at(env, self, t, 0);
}

JNIEXPORT jobject JNICALL Java_com_renritor_edfapi_EDF_gotoTrialWithEndTime(JNIEnv *env, jobject self, jint t)
{
    return trial_at(env, self, t, 1);
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_findFrameForEDFTime(JNIEnv *env, jobject self, jint trial, jint t)
{
    Rec *r = rec(env, self);
    if (!r || trial < 0 || trial >= r->ntrials) return -1;
    int frame = -1, k = 0;
    for (int j = r->trials[trial].first; j < r->trials[trial].end; j++) {
        if (r->items[j].code != 200) continue;
        if (item_time(r, j) <= t) frame = k;
        k++;
    }
    return frame;
}

JNIEXPORT jobject JNICALL Java_com_renritor_edfapi_EDF_setBookmark(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    if (!r) return NULL;
    r->marks = realloc(r->marks, (r->nmarks + 1) * sizeof(int));
    r->marks[r->nmarks] = r->pos;
    jclass bc = (*env)->FindClass(env, PKG "BookMark");
    return (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "(I)V"), r->nmarks++);
}

/* the bookmark's slot, or -1 for one that is not known */
static int mark(JNIEnv *env, Rec *r, jobject b)
{
    if (!r || !b) return -1;
    int id = (*env)->GetIntField(env, b, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, b), "bookmarkID", "I"));
    return id >= 0 && id < r->nmarks && r->marks[id] >= 0 ? id : -1;
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_freeBookmark(JNIEnv *env, jobject self, jobject b)
{
    Rec *r = rec(env, self);
    int id = mark(env, r, b);
    if (id < 0) return -1;
    r->marks[id] = -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_gotoBookmark(JNIEnv *env, jobject self, jobject b)
{
    Rec *r = rec(env, self);
    int id = mark(env, r, b);
    if (id < 0) return -1;
    r->pos = r->marks[id];
    return 0;
}

/* moves to the nearest bookmark after (direction 1) or before (-1) the read position */
static jint nearest_mark(JNIEnv *env, jobject self, int direction)
{
    Rec *r = rec(env, self);
    int best = -1;
    for (int i = 0; r && i < r->nmarks; i++) {
        int m = r->marks[i];
        if (m >= 0 && (m - r->pos) * direction > 0 && (best < 0 || (best - m) * direction > 0)) best = m;
    }
    if (best < 0) return -1;
    r->pos = best;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_gotoNextBookmark(JNIEnv *env, jobject self)
{
    return nearest_mark(env, self, 1);
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_gotoPreviousBookmark(JNIEnv *env, jobject self)
{
    return nearest_mark(env, self, -1);
}

JNIEXPORT void JNICALL Java_com_renritor_edfapi_EDF_gotoIndex(JNIEnv *env, jobject self, jint i)
{
    Rec *r = rec(env, self);
    if (r) r->pos = i < 0 ? 0 : i > r->count ? r->count : i;
}

JNIEXPORT jint JNICALL Java_com_renritor_edfapi_EDF_peakItemIndex(JNIEnv *env, jobject self)
{
    Rec *r = rec(env, self);
    return r ? r->pos : 0;
}

JNIEXPORT jstring JNICALL Java_com_renritor_edfapi_DefaultOptionAdapter_getFloatValue0(JNIEnv *env, jobject self, jfloat f, jint digits)
{
    char text[400];
    locale_t old = uselocale(c_locale());
    snprintf(text, sizeof text, "\t%7.*f", (int) digits, (double) f);
    uselocale(old);
    return (*env)->NewStringUTF(env, text);
}
