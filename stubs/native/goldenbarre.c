/* Stand-in for the engine's native game library (libgoldenbarre): the game's state behind its JNI calls. */
#include <jni.h>
#include <pthread.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject current_activity;
static int running;
static int paused;
static int background; /* the engine's own pause while the activity is paused */
static int score;
static int sound = 1;
static double played;      /* seconds played before the current stretch */
static double stretch_start; /* start of the current unpaused stretch */

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int playing(void)
{
    return running && !paused && !background;
}

static double time_played(void)
{
    return playing() ? played + now() - stretch_start : played;
}

/* Changes the pause flags, keeping the time played up to date. */
static void set_pause(int game, int engine)
{
    if (playing())
        played += now() - stretch_start;
    paused = game;
    background = engine;
    if (playing())
        stretch_start = now();
}

JNIEXPORT void JNICALL
Java_fr_quabelia_goldenbarre_Utils_CppBridge_nativeSetCurrentActivity(JNIEnv *env, jclass cls, jobject activity)
{
    pthread_mutex_lock(&lock);
    if (current_activity)
        (*env)->DeleteGlobalRef(env, current_activity);
    current_activity = activity ? (*env)->NewGlobalRef(env, activity) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_fr_quabelia_goldenbarre_Utils_CppBridge_nativeRestartGame(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    score = 0;
    played = 0;
    stretch_start = now();
    running = 1;
    paused = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_fr_quabelia_goldenbarre_Utils_CppBridge_nativePauseGame(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    set_pause(1, background);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_fr_quabelia_goldenbarre_Utils_CppBridge_nativeResumeGame(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    set_pause(0, background);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL
Java_fr_quabelia_goldenbarre_Utils_CppBridge_nativeGetScore(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jint result = score;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jfloat JNICALL
Java_fr_quabelia_goldenbarre_Utils_CppBridge_nativeGetTime(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jfloat result = (jfloat) time_played();
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL
Java_fr_quabelia_goldenbarre_activities_GoldenBarreActivity_enableSound(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    sound = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_fr_quabelia_goldenbarre_activities_GoldenBarreActivity_disableSound(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    sound = 0;
    pthread_mutex_unlock(&lock);
}

/* The engine pauses the game while the activity is paused, and resumes it after. */
JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_Cocos2dxGLSurfaceView_nativeOnPause(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    set_pause(paused, 1);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_Cocos2dxGLSurfaceView_nativeOnResume(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    set_pause(paused, 0);
    pthread_mutex_unlock(&lock);
}

/* A touch while the game runs and is not paused is one shot. */
JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_Cocos2dxGLSurfaceView_nativeTouchesBegin(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (playing())
        score++;
    pthread_mutex_unlock(&lock);
}
