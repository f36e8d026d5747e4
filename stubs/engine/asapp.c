/*
 * Stand-in for the game engine, native library ASApp (see stubs/README.md). The real engine is not
 * rebuilt: every native of com.bririmex.core.ASNativeCore appends one line "name args" to the file
 * named by ASAPP_LOG (else stderr) and answers false where it returns a boolean. init hands the
 * four comma-separated ids in ASAPP_AD_IDS, when set, to ASCore.setAdId, as the game does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void log_call(const char *format, ...)
{
    const char *path = getenv("ASAPP_LOG");
    FILE *out = path && *path ? fopen(path, "a") : stderr;
    if (!out) return;
    va_list args;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (out != stderr) fclose(out);
}

/* Logs a call with one string argument; a null string is logged as "null". */
static void log_string(JNIEnv *env, const char *name, const char *prefix, jstring text, const char *suffix)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    log_call("%s%s%s%s", name, prefix, chars ? chars : "null", suffix);
    if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
}

#define B(x) ((x) ? "true" : "false")
#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_bririmex_core_ASNativeCore_##name

NATIVE(void, HTTPRequestResult)(JNIEnv *env, jclass c, jint id, jint code, jstring response)
{
    char prefix[48];
    snprintf(prefix, sizeof prefix, " %d %d ", id, code);
    log_string(env, "HTTPRequestResult", prefix, response, "");
}
NATIVE(void, addParameter)(JNIEnv *env, jclass c, jstring parameter) { log_string(env, "addParameter", " ", parameter, ""); }
NATIVE(void, configChanged)(JNIEnv *env, jclass c) { log_call("configChanged"); }
NATIVE(void, continueApp)(JNIEnv *env, jclass c) { log_call("continueApp"); }
NATIVE(void, customIAPavailable)(JNIEnv *env, jclass c, jstring id, jstring price, jdouble value)
{
    char suffix[48];
    snprintf(suffix, sizeof suffix, " %g", value);
    log_string(env, "customIAPavailable", " ", id, suffix);
}
NATIVE(void, customIAPisPayed)(JNIEnv *env, jclass c, jstring id) { log_string(env, "customIAPisPayed", " ", id, ""); }
NATIVE(jboolean, customIAPprocessPayment)(JNIEnv *env, jclass c, jstring id)
{
    log_string(env, "customIAPprocessPayment", " ", id, "");
    return JNI_FALSE;
}
NATIVE(void, customIAPprocessingFinish)(JNIEnv *env, jclass c, jstring id) { log_string(env, "customIAPprocessingFinish", " ", id, ""); }
NATIVE(void, draw)(JNIEnv *env, jclass c, jboolean a, jboolean b, jboolean d) { log_call("draw %s %s %s", B(a), B(b), B(d)); }
NATIVE(jboolean, hasASInterstitial)(JNIEnv *env, jclass c) { log_call("hasASInterstitial"); return JNI_FALSE; }
NATIVE(jboolean, hasInAppInterstitial)(JNIEnv *env, jclass c) { log_call("hasInAppInterstitial"); return JNI_FALSE; }

NATIVE(void, init)(JNIEnv *env, jclass c, jint platform, jstring appName)
{
    char prefix[32];
    snprintf(prefix, sizeof prefix, " %d ", platform);
    log_string(env, "init", prefix, appName, "");
    const char *ids = getenv("ASAPP_AD_IDS");
    if (!ids || !*ids) return;
    jstring parts[4];
    char *copy = strdup(ids), *rest = copy;
    for (int i = 0; i < 4; i++) {
        char *part = strsep(&rest, ",");
        parts[i] = (*env)->NewStringUTF(env, part ? part : "");
    }
    free(copy);
    jclass core = (*env)->FindClass(env, "com/bririmex/core/ASCore");
    jmethodID setAdId = core ? (*env)->GetStaticMethodID(env, core, "setAdId",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    if (setAdId) (*env)->CallStaticVoidMethod(env, core, setAdId, parts[0], parts[1], parts[2], parts[3]);
}

NATIVE(void, keyInput)(JNIEnv *env, jclass c, jint down, jint up) { log_call("keyInput %d %d", down, up); }
NATIVE(void, onSurfaceCreated)(JNIEnv *env, jclass c, jint w, jint h) { log_call("onSurfaceCreated %d %d", w, h); }
NATIVE(void, resume)(JNIEnv *env, jclass c) { log_call("resume"); }
NATIVE(void, rewardedAdCallback)(JNIEnv *env, jclass c, jint id, jint result, jstring type, jint amount)
{
    char prefix[48], suffix[24];
    snprintf(prefix, sizeof prefix, " %d %d ", id, result);
    snprintf(suffix, sizeof suffix, " %d", amount);
    log_string(env, "rewardedAdCallback", prefix, type, suffix);
}
NATIVE(void, setAdVisible)(JNIEnv *env, jclass c, jboolean v) { log_call("setAdVisible %s", B(v)); }
NATIVE(void, setBannerHeight)(JNIEnv *env, jclass c, jint h) { log_call("setBannerHeight %d", h); }
NATIVE(void, setCamImageData)(JNIEnv *env, jclass c, jint w, jint h, jobject buffer, jint rotation)
{
    jlong size = buffer ? (*env)->GetDirectBufferCapacity(env, buffer) : -1;
    log_call("setCamImageData %d %d %lld %d", w, h, (long long)size, rotation);
}
NATIVE(void, setConfig)(JNIEnv *env, jclass c, jstring key, jstring value)
{
    const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
    char prefix[256];
    snprintf(prefix, sizeof prefix, " %s ", k ? k : "null");
    if (k) (*env)->ReleaseStringUTFChars(env, key, k);
    log_string(env, "setConfig", prefix, value, "");
}
NATIVE(void, setControllerValues)(JNIEnv *env, jclass c, jfloat lx, jfloat ly, jfloat lt, jfloat rx, jfloat ry, jfloat rt)
{
    log_call("setControllerValues %g %g %g %g %g %g", lx, ly, lt, rx, ry, rt);
}
NATIVE(void, setHasVibrator)(JNIEnv *env, jclass c) { log_call("setHasVibrator"); }
NATIVE(void, setInterstitialFinished)(JNIEnv *env, jclass c) { log_call("setInterstitialFinished"); }
NATIVE(void, setIsPayed)(JNIEnv *env, jclass c, jboolean p) { log_call("setIsPayed %s", B(p)); }
NATIVE(void, setNeededBannerHeight)(JNIEnv *env, jclass c, jint h) { log_call("setNeededBannerHeight %d", h); }
NATIVE(void, setOfferPrice)(JNIEnv *env, jclass c, jstring price) { log_string(env, "setOfferPrice", " ", price, ""); }
NATIVE(void, setPositionInput)(JNIEnv *env, jclass c, jint x, jint y, jint action, jint pointer) { log_call("setPositionInput %d %d %d %d", x, y, action, pointer); }
NATIVE(void, setRewardedAdLoadedState)(JNIEnv *env, jclass c, jint id, jboolean loaded) { log_call("setRewardedAdLoadedState %d %s", id, B(loaded)); }
NATIVE(void, showASInterstitial)(JNIEnv *env, jclass c) { log_call("showASInterstitial"); }
NATIVE(void, showInAppInterstitial)(JNIEnv *env, jclass c) { log_call("showInAppInterstitial"); }
NATIVE(void, sizeChanged)(JNIEnv *env, jclass c, jint width, jint height, jint rawWidth, jint rawHeight,
    jint safeTop, jint safeBottom, jint safeLeft, jint safeRight)
{
    log_call("sizeChanged %d %d %d %d %d %d %d %d", width, height, rawWidth, rawHeight, safeTop, safeBottom, safeLeft, safeRight);
}
NATIVE(void, start)(JNIEnv *env, jclass c) { log_call("start"); }
NATIVE(void, stop)(JNIEnv *env, jclass c) { log_call("stop"); }
NATIVE(void, updatePro)(JNIEnv *env, jclass c) { log_call("updatePro"); }
NATIVE(void, uploadCamImage)(JNIEnv *env, jclass c) { log_call("uploadCamImage"); }
NATIVE(void, destroy)(JNIEnv *env, jobject o) { log_call("destroy"); }
NATIVE(void, drawLoading)(JNIEnv *env, jobject o) { log_call("drawLoading"); }
NATIVE(jboolean, handleBackKey)(JNIEnv *env, jobject o) { log_call("handleBackKey"); return JNI_FALSE; }
NATIVE(void, preloadCore)(JNIEnv *env, jobject o) { log_call("preloadCore"); }
NATIVE(void, sensorChanged)(JNIEnv *env, jobject o, jfloat x, jfloat y, jfloat z) { log_call("sensorChanged %g %g %g", x, y, z); }
NATIVE(void, setIsPayable)(JNIEnv *env, jobject o, jboolean p) { log_call("setIsPayable %s", B(p)); }
NATIVE(void, setPlayPassUser)(JNIEnv *env, jobject o, jboolean p) { log_call("setPlayPassUser %s", B(p)); }
