/*
 * Stand-in for the maker's diagnosis engine (libDIAG.so), which can't be had. It keeps the mode
 * array, the vehicle path and the last state code, and DynamicDepot.DiagnoseMain runs one plain
 * session through CToJava: GetLocalLanguage, getProtData type 26 with the vehicle path,
 * WriteAndRead(21 05), getProtData type 103, then either WriteAndRead(21 04) (mode array's second
 * byte 8) or WriteAndRead(21 03) and WriteAndRead(21 06), and the result frame of type 104 built
 * from what the connector answered. A failed exchange ends the session through notifyError.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define WAIT_MS 5000

static jbyte mode[64];
static int mode_length = 0;
static char callback_env[1024];
static volatile int state_code = 0;

JNIEXPORT void JNICALL
Java_com_mibevik_expedition_ndk_CarDiag_setDiagModeJNI(JNIEnv *env, jclass cls, jbyteArray ad, jint length)
{
    (void) cls;
    int n = (*env)->GetArrayLength(env, ad);
    if (length < n) {
        n = length;
    }
    if (n > (int) sizeof mode) {
        n = sizeof mode;
    }
    (*env)->GetByteArrayRegion(env, ad, 0, n, mode);
    mode_length = n;
}

JNIEXPORT void JNICALL
Java_com_mibevik_expedition_ndk_StdJni_setStateCode(JNIEnv *env, jobject self, jint code)
{
    (void) env;
    (void) self;
    state_code = code;
}

JNIEXPORT void JNICALL
Java_com_mibevik_expedition_ndk_StdJni_setCallbackEnv(JNIEnv *env, jobject self, jstring path)
{
    (void) self;
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(callback_env, text, sizeof callback_env - 1);
    callback_env[sizeof callback_env - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, path, text);
}

struct session {
    JNIEnv *env;
    jclass ctojava;
    jmethodID write_and_read;
    jmethodID prot_data;
    jmethodID notify_error;
};

static int failed(struct session *s)
{
    if ((*s->env)->ExceptionCheck(s->env)) {
        (*s->env)->ExceptionDescribe(s->env);
        (*s->env)->ExceptionClear(s->env);
        return 1;
    }
    return 0;
}

/* Sends one frame of the given type to getProtData: [length(2), code, type, payload]. */
static int prot_data(struct session *s, int type, const unsigned char *payload, int length)
{
    int total = length + 4;
    unsigned char *frame = malloc(total);
    if (frame == NULL) {
        return 0;
    }
    frame[0] = (unsigned char) (total >> 8);
    frame[1] = (unsigned char) total;
    frame[2] = 0;
    frame[3] = (unsigned char) type;
    memcpy(frame + 4, payload, length);
    jbyteArray data = (*s->env)->NewByteArray(s->env, total);
    (*s->env)->SetByteArrayRegion(s->env, data, 0, total, (const jbyte *) frame);
    free(frame);
    (*s->env)->CallStaticObjectMethod(s->env, s->ctojava, s->prot_data, data);
    (*s->env)->DeleteLocalRef(s->env, data);
    return !failed(s);
}

/*
 * One exchange with the connector. On success *reply holds the reply data after its two code
 * bytes and the length is returned; on failure the session is ended through notifyError and -1
 * is returned.
 */
static int exchange(struct session *s, unsigned char c1, unsigned char c2, unsigned char **reply)
{
    jbyte command[2] = { (jbyte) c1, (jbyte) c2 };
    jbyteArray data = (*s->env)->NewByteArray(s->env, 2);
    (*s->env)->SetByteArrayRegion(s->env, data, 0, 2, command);
    jbyteArray answer = (jbyteArray) (*s->env)->CallStaticObjectMethod(s->env, s->ctojava,
            s->write_and_read, data, (jint) WAIT_MS, data, (jint) 0, (jint) WAIT_MS);
    (*s->env)->DeleteLocalRef(s->env, data);
    if (failed(s) || answer == NULL || state_code != 0) {
        (*s->env)->CallStaticVoidMethod(s->env, s->ctojava, s->notify_error, (jint) (state_code != 0 ? state_code : -14));
        failed(s);
        return -1;
    }
    int length = (*s->env)->GetArrayLength(s->env, answer) - 2;
    if (length < 0) {
        length = 0;
    }
    *reply = malloc(length + 1);
    if (length > 0) {
        (*s->env)->GetByteArrayRegion(s->env, answer, 2, length, (jbyte *) *reply);
    }
    (*s->env)->DeleteLocalRef(s->env, answer);
    return length;
}

static void put_length(unsigned char *at, int length)
{
    at[0] = (unsigned char) (length >> 8);
    at[1] = (unsigned char) length;
}

JNIEXPORT void JNICALL
Java_com_mibevik_expedition_ndk_DynamicDepot_DiagnoseMain(JNIEnv *env, jobject self)
{
    (void) self;
    struct session s;
    s.env = env;
    s.ctojava = (*env)->FindClass(env, "com/mibevik/expedition/cto/CToJava");
    if (failed(&s) || s.ctojava == NULL) {
        return;
    }
    jmethodID language = (*env)->GetStaticMethodID(env, s.ctojava, "GetLocalLanguage", "()I");
    s.write_and_read = (*env)->GetStaticMethodID(env, s.ctojava, "WriteAndRead", "([BI[BII)[B");
    s.prot_data = (*env)->GetStaticMethodID(env, s.ctojava, "getProtData", "([B)[B");
    s.notify_error = (*env)->GetStaticMethodID(env, s.ctojava, "notifyError", "(I)V");
    if (failed(&s)) {
        return;
    }

    (*env)->CallStaticIntMethod(env, s.ctojava, language);
    if (failed(&s)) {
        return;
    }
    if (!prot_data(&s, 26, (const unsigned char *) callback_env, (int) strlen(callback_env) + 1)) {
        return;
    }

    /* Version: bootloader length(2), bootloader text, DPU length(2), DPU text. */
    unsigned char *version;
    int length = exchange(&s, 0x21, 0x05, &version);
    if (length < 0) {
        return;
    }
    const char *message = "Diagnosing";
    int dpu_length = 0;
    int dpu_at = 0;
    if (length >= 2) {
        int boot = (version[0] << 8) | version[1];
        if (length >= boot + 4) {
            dpu_length = (version[boot + 2] << 8) | version[boot + 3];
            dpu_at = boot + 4;
            if (dpu_at + dpu_length > length) {
                dpu_length = length - dpu_at;
            }
        }
    }
    int progress_length = 2 + (int) strlen(message) + 1 + dpu_length;
    unsigned char *progress = malloc(progress_length);
    put_length(progress, 50);
    memcpy(progress + 2, message, strlen(message) + 1);
    memcpy(progress + 2 + strlen(message) + 1, version + dpu_at, dpu_length);
    free(version);
    int sent = prot_data(&s, 103, progress, progress_length);
    free(progress);
    if (!sent) {
        return;
    }

    unsigned char *result;
    int result_length;
    if (mode_length > 1 && mode[1] == 8) {
        unsigned char *cleared;
        int cleared_length = exchange(&s, 0x21, 0x04, &cleared);
        if (cleared_length < 0) {
            return;
        }
        result_length = 5 + cleared_length;
        result = calloc(result_length, 1);
        memcpy(result + 5, cleared, cleared_length);
        free(cleared);
    } else {
        unsigned char *faults;
        unsigned char *streams;
        int faults_length = exchange(&s, 0x21, 0x03, &faults);
        if (faults_length < 0) {
            return;
        }
        int streams_length = exchange(&s, 0x21, 0x06, &streams);
        if (streams_length < 0) {
            free(faults);
            return;
        }
        /* 0, 0, then the fault frame (type 1) and the data stream frame (type 3). */
        result_length = 2 + 3 + faults_length + 3 + streams_length;
        result = calloc(result_length, 1);
        unsigned char *at = result + 2;
        *at++ = 1;
        put_length(at, faults_length);
        at += 2;
        memcpy(at, faults, faults_length);
        at += faults_length;
        *at++ = 3;
        put_length(at, streams_length);
        at += 2;
        memcpy(at, streams, streams_length);
        free(faults);
        free(streams);
    }
    prot_data(&s, 104, result, result_length);
    free(result);
}
