/*
 * Stand-in for the native engine library "cfjni", not the real engine: part 2,
 * playback. It plays the WAV files of the stand-in's media library (PCM 8/16/24/32
 * bit, float 32/64 bit) as 48 kHz 16-bit stereo to the AudioTrack Java hands over
 * (write(byte[],int,int), which Robolectric's ShadowAudioTrack records),
 * paced by the clock, and produces the update stream read by PollUpdates. Effects
 * are stored, not rendered; spectrum, equaliser graph, colour table and album-art
 * fade are computed for real. library.c holds the other half (see cfjni.h).
 */
#define _FILE_OFFSET_BITS 64
#include "cfjni.h"
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <time.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_pellatia_utils_CCommandFramework_Pellatia_1Command_1##name
#define OUT_RATE 48000
#define TICK_MS 20
#define MAX_TICK_MS 250
#define MAX_FRAMES (OUT_RATE * MAX_TICK_MS / 1000)
#define STOPPED ((int)0x80000000)   /* sign bit of type 2/3 data */
#define ERR_UNREADABLE (-1)         /* type 0 code: file missing or not a playable WAV */
#define RING 4096                   /* output frames kept for the spectrum */
#define BANDS 25

/* ---- one opened WAV ---- */
typedef struct {
    FILE *f;
    int fmt, bytes, ch, block, rate;
    long long off, frames;
    double pos;                     /* position in source frames */
} src_t;

static src_t cur, fade;             /* current track; outgoing track during a cross-fade */
static long fade_left, fade_total;  /* output frames of the cross-fade */
static int cur_id = -1, state = -1; /* 1 playing, 0 paused, -1 stopped */
static int seek_speed = 1, shuffle, gain = 1, dec_mode = 100, cf_ms;
static double time_scale = 1.0, t1_ms;
static int t2_sent, ann_next, ann_dir;                  /* type 2 announcement */
static int stop_at_eof, neg_pending, neg_id;            /* deferred "stopped" type 3 */
static int err_state = -1;          /* state an unreadable current track was to start in */
static long long neg_at;
static int sa_on = 1, sw_on, reverb_env, geq_state, eq_on, eq_gain[9];
static float bass_val, treble_val;
static float ring_l[RING], ring_r[RING];
static int ring_pos;
static unsigned rng = 2463534242u;

static unsigned char *rd_raw;
static float *rd_l, *rd_r;
static long long rd_cap, rd_fcap;  /* bytes of rd_raw, frames of rd_l/rd_r */

static long long now_us(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

static int src_open(src_t *s, int id)
{
    char path[4096];
    wav_info wi;
    memset(s, 0, sizeof *s);
    if (id < 0 || lib_track_path(id, path, sizeof path) != 0 || wav_read_info(path, &wi) != 0) return -1;
    if (!(s->f = fopen(path, "rb"))) return -1;
    s->fmt = wi.format;
    s->bytes = wi.bits / 8;
    s->ch = wi.channels;
    s->block = s->bytes * s->ch;
    s->rate = wi.sample_rate;
    s->off = wi.data_offset;
    s->frames = wi.data_size / s->block;
    return 0;
}

static void src_close(src_t *s)
{
    if (s->f) fclose(s->f);
    s->f = NULL;
}

static int src_ms(const src_t *s) { return s->rate ? (int)(s->pos * 1000.0 / s->rate) : 0; }
static int src_dur(const src_t *s) { return s->rate ? (int)(s->frames * 1000 / s->rate) : 0; }

static float smp(const unsigned char *p, int fmt, int bytes)
{
    int32_t v;
    if (fmt == 3) {
        if (bytes == 8) { double d; memcpy(&d, p, 8); return (float)d; }
        { float f; memcpy(&f, p, 4); return f; }
    }
    switch (bytes) {
    case 1: return (p[0] - 128) / 128.0f;
    case 2: return (int16_t)(p[0] | p[1] << 8) / 32768.0f;
    case 3: v = (int32_t)((uint32_t)p[0] << 8 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 24); break;
    default: v = (int32_t)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
    }
    return v / 2147483648.0f;
}

/* n output frames of s, step source frames apart (linear interpolation), into l/r; advances s->pos */
static void src_render(src_t *s, double step, int n, float *l, float *r)
{
    long long first = (long long)floor(s->pos), last = (long long)floor(s->pos + step * (n - 1)) + 1;
    long long cnt = last - first + 1, got = 0, k;
    int i;
    if (cnt * s->block > rd_cap) rd_raw = realloc(rd_raw, rd_cap = cnt * s->block);
    if (cnt > rd_fcap) {
        rd_l = realloc(rd_l, (rd_fcap = cnt) * sizeof(float));
        rd_r = realloc(rd_r, cnt * sizeof(float));
    }
    if (first < s->frames && fseeko(s->f, (off_t)(s->off + first * s->block), SEEK_SET) == 0)
        got = (long long)fread(rd_raw, s->block, (size_t)(cnt < s->frames - first ? cnt : s->frames - first), s->f);
    for (k = 0; k < cnt; k++) {
        const unsigned char *p = rd_raw + k * s->block;
        rd_l[k] = k < got ? smp(p, s->fmt, s->bytes) : 0;
        rd_r[k] = k < got ? (s->ch > 1 ? smp(p + s->bytes, s->fmt, s->bytes) : rd_l[k]) : 0;
    }
    for (i = 0; i < n; i++) {
        double p = s->pos + step * i - first;
        long long j = (long long)p;
        float fr = (float)(p - j);
        l[i] = rd_l[j] + (rd_l[j + 1] - rd_l[j]) * fr;
        r[i] = rd_r[j] + (rd_r[j + 1] - rd_r[j]) * fr;
    }
    s->pos += step * n;
    if (s->pos > s->frames) s->pos = (double)s->frames;
}

/* ---- playback state (all under engine_lock) ---- */

static void post_stopped(int id) { engine_post_event(3, (id < 0 ? 0 : id) | STOPPED); }

static void reset_track_flags(void)
{
    t2_sent = 0;
    seek_speed = 1;
    stop_at_eof = 0;
    neg_pending = 0;
    t1_ms = 0;
    err_state = -1;
}

static void stop_now(int keep_pos)
{
    src_close(&cur);
    src_close(&fade);
    fade_left = 0;
    if (!keep_pos) cur.pos = 0;
    state = -1;
    seek_speed = 1;
    stop_at_eof = 0;
    err_state = -1;
}

/* index the next/previous step starts from: the current track, else SetActivePlayList's index */
static int base_index(void)
{
    int i = cur_id >= 0 ? lib_active_index(cur_id) : -1;
    return i < 0 ? lib_active_current() : i;
}

/* track one step in direction dir in the active playlist (a random other one with shuffle); -1 = none */
static int pick(int dir)
{
    int n = lib_active_count(), i = base_index(), j;
    if (n <= 0) return -1;
    if (shuffle) {
        if (n < 2) return -1;
        do {
            rng ^= rng << 13; rng ^= rng >> 17; rng ^= rng << 5;
            j = (int)(rng % (unsigned)n);
        } while (j == i);
        return lib_active_track(j);
    }
    j = i < 0 ? (dir > 0 ? 0 : n - 1) : i + dir;
    return j < 0 || j >= n ? -1 : lib_active_track(j);
}

/* makes id the current track at pos_ms in state st; xf: cross-fade out of the playing track */
static int start_track(int id, int pos_ms, int st, int xf)
{
    src_t s;
    int ok = src_open(&s, id) == 0;
    src_close(&fade);
    fade_left = 0;
    if (ok && xf && state == 1 && cur.f && cf_ms > 0 && cur.pos < cur.frames) {
        double step = cur.rate / (double)OUT_RATE * time_scale;
        long left = (long)((cur.frames - cur.pos) / step), max = (long)cf_ms * (OUT_RATE / 1000);
        fade = cur;
        cur.f = NULL;
        fade_total = fade_left = left < max ? left : max;
    }
    src_close(&cur);
    cur_id = id;
    reset_track_flags();
    if (!ok) {
        memset(&cur, 0, sizeof cur);
        state = -1;
        err_state = st;    /* the next ChangeTrack (Java's skip after the error) goes on in st */
        engine_post_event(0, ERR_UNREADABLE);
        return -1;
    }
    s.pos = pos_ms < 0 ? 0 : pos_ms * (double)s.rate / 1000.0;
    if (s.pos > s.frames) s.pos = (double)s.frames;
    cur = s;
    state = st;
    return 0;
}

/* Play(id) and PlayFile: resume the paused current track, ignore the playing one, else start id at 0 */
static int play_id(int id)
{
    int r = 0;
    engine_lock();
    if (id == cur_id && state == 0 && cur.f) state = 1;
    else if (!(id == cur_id && state == 1)) {
        r = start_track(id, 0, 1, 0);
        if (r == 0) engine_post_event(3, id);
    }
    engine_unlock();
    return r;
}

/* ---- functions for library.c ---- */

int play_current_track(void) { int r; engine_lock(); r = cur_id; engine_unlock(); return r; }
int play_state(void) { int r; engine_lock(); r = state; engine_unlock(); return r; }
int play_elapsed_ms(void) { int r; engine_lock(); r = src_ms(&cur); engine_unlock(); return r; }

/* ---- audio thread ---- */

static pthread_mutex_t wm = PTHREAD_MUTEX_INITIALIZER;   /* leaf lock: never held while taking engine_lock */
static pthread_cond_t wc;
static pthread_once_t wc_once = PTHREAD_ONCE_INIT;
static int term_gen, runner, in_write;

static void wc_init(void)
{
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&wc, &a);
}

void play_on_terminate(void)
{
    pthread_once(&wc_once, wc_init);
    engine_lock();
    stop_now(0);
    memset(&cur, 0, sizeof cur);
    cur_id = -1;
    neg_pending = 0;
    engine_unlock();
    pthread_mutex_lock(&wm);
    term_gen++;
    pthread_cond_broadcast(&wc);
    while (in_write) pthread_cond_wait(&wc, &wm);
    pthread_mutex_unlock(&wm);
}

/* one tick of dt ms: n output frames into pcm, position, events; returns frames to write */
static int tick(double dt, int n, short *pcm)
{
    static float l[MAX_FRAMES], r[MAX_FRAMES], fl[MAX_FRAMES], fr[MAX_FRAMES];
    int i, dur, thr;
    if (neg_pending && now_us() >= neg_at) {
        neg_pending = 0;
        post_stopped(neg_id);
    }
    if (state != 1 || !cur.f) return 0;
    if (seek_speed != 1) {
        src_close(&fade);
        fade_left = 0;
        cur.pos += seek_speed * dt / 1000.0 * cur.rate;
        if (cur.pos > cur.frames) cur.pos = (double)cur.frames;
        if (cur.pos <= 0) { cur.pos = 0; seek_speed = 1; }
        memset(l, 0, n * sizeof(float));
        memset(r, 0, n * sizeof(float));
    } else {
        src_render(&cur, cur.rate / (double)OUT_RATE * time_scale, n, l, r);
        if (fade_left > 0) {
            int m = n < fade_left ? n : (int)fade_left;
            src_render(&fade, fade.rate / (double)OUT_RATE * time_scale, m, fl, fr);
            for (i = 0; i < n; i++) {
                float a = i < m ? (float)(fade_total - fade_left + i) / fade_total : 1.0f;
                l[i] = l[i] * a + (i < m ? fl[i] * (1 - a) : 0);
                r[i] = r[i] * a + (i < m ? fr[i] * (1 - a) : 0);
            }
            if ((fade_left -= m) <= 0) src_close(&fade);
        }
    }
    for (i = 0; i < n; i++) {
        float a = l[i] * gain, b = r[i] * gain;
        a = a > 1 ? 1 : a < -1 ? -1 : a;
        b = b > 1 ? 1 : b < -1 ? -1 : b;
        pcm[2 * i] = (short)lrintf(a * 32767);
        pcm[2 * i + 1] = (short)lrintf(b * 32767);
        ring_l[ring_pos] = a;
        ring_r[ring_pos] = b;
        ring_pos = (ring_pos + 1) % RING;
    }
    if ((t1_ms += dt) >= 1000) {
        t1_ms -= 1000;
        engine_post_event(1, src_ms(&cur));
    }
    dur = src_dur(&cur);
    thr = cf_ms > dur / 2 ? dur : dur - cf_ms;
    if (!t2_sent && (src_ms(&cur) >= thr || cur.pos >= cur.frames)) {
        t2_sent = 1;
        /* "next" as Java steps: backwards in descending sort order, except favourites (13) */
        ann_dir = lib_sort_order() == 1 && lib_active_playlist_id() != 13 ? -1 : 1;
        ann_next = pick(ann_dir);
        engine_post_event(2, ann_next >= 0 ? ann_next : (cur_id | STOPPED));
    }
    if (stop_at_eof && cur.pos >= cur.frames) {
        stop_now(0);
        post_stopped(cur_id);
    }
    return n;
}

static void audio_loop(JNIEnv *env, int gen)
{
    static short pcm[MAX_FRAMES * 2];
    static jbyte le[MAX_FRAMES * 4];
    jobject at = NULL;
    jbyteArray arr = NULL;
    jfieldID f_at = NULL;
    jmethodID m_play = NULL, m_write = NULL;
    int started = 0, broken = 0, nw, rc;
    long long last = now_us();
    double acc = 0;
    for (;;) {
        long long due = last + TICK_MS * 1000LL, t;
        struct timespec ts = { (time_t)(due / 1000000), (long)(due % 1000000) * 1000 };
        jobject h, a;
        double dt;
        pthread_mutex_lock(&wm);
        rc = 0;
        while (term_gen == gen && rc != ETIMEDOUT) rc = pthread_cond_timedwait(&wc, &wm, &ts);
        rc = term_gen != gen;
        pthread_mutex_unlock(&wm);
        if (rc) break;
        t = now_us();
        dt = (t - last) / 1000.0;
        last = t;
        if (dt > MAX_TICK_MS) dt = MAX_TICK_MS;
        acc += dt * (OUT_RATE / 1000.0);
        nw = (int)acc;
        acc -= nw;

        engine_lock();
        nw = tick(dt, nw, pcm);
        a = NULL;
        if ((h = engine_audio_holder()) != NULL) {
            if (!f_at) {
                jclass hc = (*env)->GetObjectClass(env, h);
                f_at = (*env)->GetFieldID(env, hc, "m_atMain", "Landroid/media/AudioTrack;");
                (*env)->DeleteLocalRef(env, hc);
                if (!f_at) (*env)->ExceptionClear(env);
            }
            if (f_at) a = (*env)->GetObjectField(env, h, f_at);
        }
        if (a ? !at || !(*env)->IsSameObject(env, a, at) : at != NULL) {
            if (at) (*env)->DeleteGlobalRef(env, at);
            at = a ? (*env)->NewGlobalRef(env, a) : NULL;
            started = broken = 0;
        }
        if (a) (*env)->DeleteLocalRef(env, a);
        engine_unlock();
        if (!at || broken || nw <= 0) continue;

        pthread_mutex_lock(&wm);
        rc = term_gen != gen;
        in_write = !rc;
        pthread_mutex_unlock(&wm);
        if (rc) break;
        if (!started) {
            jclass c = (*env)->GetObjectClass(env, at);
            m_play = (*env)->GetMethodID(env, c, "play", "()V");
            m_write = m_play ? (*env)->GetMethodID(env, c, "write", "([BII)I") : NULL;
            (*env)->DeleteLocalRef(env, c);
            if (m_write) (*env)->CallVoidMethod(env, at, m_play);
            started = 1;
        }
        if (!arr && !(*env)->ExceptionCheck(env)) {
            jbyteArray la = (*env)->NewByteArray(env, MAX_FRAMES * 4);
            if (la) { arr = (*env)->NewGlobalRef(env, la); (*env)->DeleteLocalRef(env, la); }
        }
        if (m_write && arr && !(*env)->ExceptionCheck(env)) {
            int i;
            for (i = 0; i < nw * 2; i++) {      /* 16-bit little-endian PCM */
                le[2 * i] = (jbyte)(pcm[i] & 255);
                le[2 * i + 1] = (jbyte)((pcm[i] >> 8) & 255);
            }
            (*env)->SetByteArrayRegion(env, arr, 0, nw * 4, le);
            (*env)->CallIntMethod(env, at, m_write, arr, 0, nw * 4);
        }
        if (!m_write || (*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            broken = 1;       /* unusable AudioTrack: keep the clock, wait for a new one */
        }
        pthread_mutex_lock(&wm);
        in_write = 0;
        pthread_cond_broadcast(&wc);
        pthread_mutex_unlock(&wm);
    }
    if (at) (*env)->DeleteGlobalRef(env, at);
    if (arr) (*env)->DeleteGlobalRef(env, arr);
}

/* The audio thread; runs until Terminate. A second concurrent caller waits for Terminate. */
JNI(void, AudioRun)(JNIEnv *env, jobject thiz)
{
    int gen;
    pthread_once(&wc_once, wc_init);
    pthread_mutex_lock(&wm);
    gen = term_gen;
    if (runner) {
        while (term_gen == gen) pthread_cond_wait(&wc, &wm);
        pthread_mutex_unlock(&wm);
        return;
    }
    runner = 1;
    pthread_mutex_unlock(&wm);
    audio_loop(env, gen);
    pthread_mutex_lock(&wm);
    runner = 0;
    pthread_cond_broadcast(&wc);
    pthread_mutex_unlock(&wm);
}

/* ---- playback commands ---- */

JNI(jint, Play)(JNIEnv *env, jobject thiz, jint id)
{
    return play_id(id);
}

JNI(jint, PlayFile)(JNIEnv *env, jobject thiz, jstring path)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    int id = p ? lib_track_id_for_path(p) : -1;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (id >= 0) return play_id(id);
    engine_post_event(0, ERR_UNREADABLE);
    return -1;
}

/* seek within the current track, keeping play/pause; when stopped, start playing there */
JNI(jint, PlayFrom)(JNIEnv *env, jobject thiz, jint ms)
{
    int r = 0, id;
    engine_lock();
    if (state != -1 && cur.f) {
        int dur = src_dur(&cur);
        cur.pos = ms < 0 ? 0 : ms * (double)cur.rate / 1000.0;
        if (cur.pos > cur.frames) cur.pos = (double)cur.frames;
        src_close(&fade);
        fade_left = 0;
        if (src_ms(&cur) < (cf_ms > dur / 2 ? dur : dur - cf_ms)) t2_sent = 0;
    } else {
        id = cur_id;
        if (id < 0) {
            id = lib_active_track(lib_active_current());
        }
        r = id < 0 ? -1 : start_track(id, ms, 1, 0);
        if (r == 0) engine_post_event(3, id);
    }
    engine_unlock();
    return r;
}

JNI(jint, Pause)(JNIEnv *env, jobject thiz)
{
    engine_lock();
    if (state == 1) state = 0;
    engine_unlock();
    return 0;
}

/* 1: a stop the caller asked for, the position stays readable and no event follows (a "stopped"
 * type 3 owed by an earlier Stop(0) is sent now); 0: stop at position 0, the "stopped" type 3
 * follows when the track would have ended unless playback starts again first */
JNI(jint, Stop)(JNIEnv *env, jobject thiz, jint flag)
{
    engine_lock();
    if (flag == 0) {
        if (state != -1 && cur.f) {
            double left_ms = (src_dur(&cur) - src_ms(&cur)) / time_scale;
            neg_pending = 1;
            neg_id = cur_id;
            neg_at = now_us() + (long long)(left_ms > 0 ? left_ms * 1000 : 0);
        }
        stop_now(0);
    } else {
        if (neg_pending) post_stopped(neg_id);
        neg_pending = 0;
        stop_now(1);
    }
    engine_unlock();
    return 0;
}

/* 1 normal; +-2,4,6,8 fast forward / rewind while playing */
JNI(jint, Seek)(JNIEnv *env, jobject thiz, jint speed)
{
    engine_lock();
    seek_speed = speed > 8 ? 8 : speed < -8 ? -8 : (speed > 1 || speed < -1) ? speed : 1;
    engine_unlock();
    return 0;
}

/* steps the active playlist; returns the new current id, or 0x80000000|id when it cannot */
JNI(jint, ChangeTrack)(JNIEnv *env, jobject thiz, jint step, jint mode)
{
    int dir = step < 0 ? -1 : 1, target, r;
    engine_lock();
    neg_pending = 0;
    stop_at_eof = 0;
    if (mode == 0 && t2_sent && (shuffle || ann_dir == dir)) target = ann_next;   /* commit what type 2 announced */
    else target = pick(dir);
    if (dec_mode == 101) {   /* MediaPlayer decodes: only the queue index moves; AudioService tells its client */
        r = target < 0 ? lib_active_track(lib_active_current()) | STOPPED : target;
        if (target >= 0) lib_set_active_current(lib_active_index(target));
    } else if (target < 0) {
        r = (cur_id < 0 ? 0 : cur_id) | STOPPED;
        if (mode == 0 && state == 1 && cur.f && cur.pos < cur.frames) stop_at_eof = 1;   /* type 3 when it ends */
        else {
            stop_now(0);
            engine_post_event(3, r);
        }
    } else {
        int st = state != -1 ? state : err_state;
        r = target;
        if (st == -1) {
            src_close(&cur);
            memset(&cur, 0, sizeof cur);
            cur_id = target;
            reset_track_flags();
            engine_post_event(3, target);
        } else if (start_track(target, 0, st, mode == 0) == 0)
            engine_post_event(3, target);
    }
    engine_unlock();
    return r;
}

/* library player: 0/1 shuffle off/on; open-with player: 1,2,4,8,16 amplification (1 = x1) */
JNI(jint, SetShuffleMode)(JNIEnv *env, jobject thiz, jint v)
{
    engine_lock();
    shuffle = v == 1;
    gain = v > 1 ? (v > 16 ? 16 : v) : 1;
    engine_unlock();
    return 0;
}

/* playback speed (time scale) */
JNI(jint, SetRepeatMode)(JNIEnv *env, jobject thiz, jdouble scale)
{
    engine_lock();
    time_scale = !(scale >= 0.25) ? 0.25 : scale > 2.0 ? 2.0 : scale;
    engine_unlock();
    return 0;
}

JNI(jint, SetDecodingMode)(JNIEnv *env, jobject thiz, jint mode)
{
    engine_lock();
    dec_mode = mode;
    if (mode == 101) {   /* the engine plays nothing: steps start from SetActivePlayList's index */
        stop_now(0);
        reset_track_flags();
        cur_id = -1;
    }
    engine_unlock();
    return 0;
}

JNI(jint, CrossFadeInfo)(JNIEnv *env, jobject thiz, jobject ps)
{
    jclass c;
    jfieldID fg, fs;
    if (!ps) return -1;
    c = (*env)->GetObjectClass(env, ps);
    fg = (*env)->GetFieldID(env, c, "gaplessPlayback", "I");
    fs = fg ? (*env)->GetFieldID(env, c, "CrossFadeSecond", "I") : NULL;
    (*env)->DeleteLocalRef(env, c);
    if (!fs) { (*env)->ExceptionClear(env); return -1; }
    {
        int g = (*env)->GetIntField(env, ps, fg), s = (*env)->GetIntField(env, ps, fs);
        engine_lock();
        cf_ms = g || s <= 0 ? 0 : s * 1000;
        engine_unlock();
    }
    return 0;
}

/* ---- effects: stored, not rendered ---- */

JNI(void, SetBassValue)(JNIEnv *env, jobject thiz, jfloat v) { engine_lock(); bass_val = v; engine_unlock(); }
JNI(void, SetTrebleValue)(JNIEnv *env, jobject thiz, jfloat v) { engine_lock(); treble_val = v; engine_unlock(); }
JNI(void, SetReverbEnvironment)(JNIEnv *env, jobject thiz, jint v) { engine_lock(); reverb_env = v; engine_unlock(); }
JNI(void, SetSW)(JNIEnv *env, jobject thiz, jint v) { engine_lock(); sw_on = v; engine_unlock(); }
JNI(void, SetGEQState)(JNIEnv *env, jobject thiz, jint v) { engine_lock(); geq_state = v; engine_unlock(); }
JNI(void, SetSA)(JNIEnv *env, jobject thiz, jint v) { engine_lock(); sa_on = v != 0; engine_unlock(); }

/* ---- spectrum ---- */

static void fft(double *re, double *im, int n)
{
    int i, j, k, len;
    for (i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
    }
    for (len = 2; len <= n; len <<= 1) {
        double a = -2 * M_PI / len, wr = cos(a), wi = sin(a);
        for (i = 0; i < n; i += len) {
            double cr = 1, ci = 0;
            for (k = 0; k < len / 2; k++) {
                double ur = re[i + k], ui = im[i + k];
                double vr = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci;
                double vi = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr;
                double t = cr * wr - ci * wi;
                re[i + k] = ur + vr; im[i + k] = ui + vi;
                re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi;
                ci = cr * wi + ci * wr;
                cr = t;
            }
        }
    }
}

/* 25 levels 0..40 (40 = 0 dBFS, 0 = -60 dB): peak of the Hann-windowed DFT in each band,
 * band centres log-spaced from 40 Hz to 16 kHz */
static void spectrum(const float *x, int *out)
{
    static double re[RING], im[RING];
    double df = (double)OUT_RATE / RING, ratio = pow(400.0, 1.0 / (BANDS - 1));
    int i, b;
    for (i = 0; i < RING; i++) {
        re[i] = x[i] * (0.5 - 0.5 * cos(2 * M_PI * i / RING));
        im[i] = 0;
    }
    fft(re, im, RING);
    for (b = 0; b < BANDS; b++) {
        double fc = 40.0 * pow(ratio, b), peak = 0, db;
        int lo = (int)ceil(fc / sqrt(ratio) / df), hi = (int)floor(fc * sqrt(ratio) / df), k, lvl;
        if (hi < lo) lo = hi = (int)lround(fc / df);
        for (k = lo; k <= hi && k < RING / 2; k++) {
            double m = sqrt(re[k] * re[k] + im[k] * im[k]) * 4.0 / RING;   /* sine amplitude */
            if (m > peak) peak = m;
        }
        db = peak > 0 ? 20 * log10(peak) : -200;
        lvl = (int)lround((db + 60) * 40 / 60);
        out[b] = lvl < 0 ? 0 : lvl > 40 ? 40 : lvl;
    }
}

/* fills left/right with the 25 bands of the last played output; non-zero = no data */
JNI(jint, GetSpectrumData)(JNIEnv *env, jobject thiz, jintArray left, jintArray right)
{
    static pthread_mutex_t sm = PTHREAD_MUTEX_INITIALIZER;
    static float l[RING], r[RING];
    int i, on, bl[BANDS], br[BANDS];
    jsize nl = left ? (*env)->GetArrayLength(env, left) : 0, nr = right ? (*env)->GetArrayLength(env, right) : 0;
    pthread_mutex_lock(&sm);
    engine_lock();
    on = sa_on && state == 1;
    for (i = 0; on && i < RING; i++) {
        l[i] = ring_l[(ring_pos + i) % RING];
        r[i] = ring_r[(ring_pos + i) % RING];
    }
    engine_unlock();
    if (on) {
        spectrum(l, bl);
        spectrum(r, br);
    }
    pthread_mutex_unlock(&sm);
    if (!on) return 1;
    if (nl) (*env)->SetIntArrayRegion(env, left, 0, nl < BANDS ? nl : BANDS, bl);
    if (nr) (*env)->SetIntArrayRegion(env, right, 0, nr < BANDS ? nr : BANDS, br);
    return 0;
}

/* bar colour table: rows x cols RGBA pixels, row 0 = top (red), middle yellow, bottom green */
JNI(void, GenerateColorTable)(JNIEnv *env, jobject thiz, jbyteArray table, jint rows, jint cols)
{
    jsize len = table ? (*env)->GetArrayLength(env, table) : 0;
    long long need = (long long)rows * cols * 4, n = need < len ? need : len, i;
    jbyte *t;
    if (rows <= 0 || cols <= 0 || n <= 0) return;
    t = malloc((size_t)n);
    for (i = 0; i < n; i++) {
        int row = (int)(i / (cols * 4LL)), c = (int)(i % 4);
        double v = rows > 1 ? 1.0 - (double)row / (rows - 1) : 1.0;   /* 1 at the top */
        int R = v < 0.5 ? (int)lround(510 * v) : 255, G = v < 0.5 ? 255 : (int)lround(510 * (1 - v));
        t[i] = (jbyte)(c == 0 ? R : c == 1 ? G : c == 2 ? 0 : 255);
    }
    (*env)->SetByteArrayRegion(env, table, 0, (jsize)n, t);
    free(t);
}

/* ---- equaliser graph ---- */

/* dB response at f of a peaking filter (RBJ, one octave wide) at fc with gain g dB, fs 48 kHz */
static double peak_db(double fc, double g, double f)
{
    double A = pow(10, g / 40), w0 = 2 * M_PI * fc / OUT_RATE, al = sin(w0) / (2 * 1.41);
    double b0 = 1 + al * A, b1 = -2 * cos(w0), b2 = 1 - al * A, a0 = 1 + al / A, a2 = 1 - al / A;
    double w = 2 * M_PI * f / OUT_RATE, c1 = cos(w), s1 = sin(w), c2 = cos(2 * w), s2 = sin(2 * w);
    double nr = b0 + b1 * c1 + b2 * c2, ni = -(b1 * s1 + b2 * s2);
    double dr = a0 + b1 * c1 + a2 * c2, di = -(b1 * s1 + a2 * s2);
    return 10 * log10((nr * nr + ni * ni) / (dr * dr + di * di));
}

/* graph[i], i = 0..1023 on a log axis from 50 Hz to 12.8 kHz: EQ response in 1/16 dB;
 * mode 4 = EQ on with the 9 band gains, otherwise flat (EQ bypassed) */
JNI(jint, ComputeGraphData)(JNIEnv *env, jobject thiz, jintArray bands, jintArray graph, jint mode)
{
    static const double fc[9] = { 50, 100, 200, 400, 800, 1600, 3200, 6400, 12800 };
    jint g[9] = { 0 }, out[1024];
    jsize nb = bands ? (*env)->GetArrayLength(env, bands) : 0, ng = graph ? (*env)->GetArrayLength(env, graph) : 0;
    int i, k;
    if (nb) (*env)->GetIntArrayRegion(env, bands, 0, nb < 9 ? nb : 9, g);
    if (ng > 1024) ng = 1024;
    for (i = 0; i < ng; i++) {
        double f = 50 * pow(2, 8.0 * i / 1023), db = 0;
        for (k = 0; mode == 4 && k < 9; k++)
            if (g[k]) db += peak_db(fc[k], g[k], f);
        out[i] = (jint)lround(db * 16);
    }
    if (ng > 0) (*env)->SetIntArrayRegion(env, graph, 0, ng, out);
    engine_lock();
    eq_on = mode == 4;
    memcpy(eq_gain, g, sizeof eq_gain);
    engine_unlock();
    return 0;
}

/* ---- album art fade ---- */

/* result of a Bitmap int (z = 0) or boolean (z = 1) getter, -1 after an exception */
static int bm_call(JNIEnv *env, jobject b, jmethodID m, int z)
{
    int v = z ? (*env)->CallBooleanMethod(env, b, m) : (*env)->CallIntMethod(env, b, m);
    return (*env)->ExceptionCheck(env) ? -1 : v;
}

/* blends task.m_bmpPrev into task.m_bmpNew: writes step (0..total-1) of total into m_bmpResult.
 * The pixels of both sources are copied at step 0 (m_bmpResult may be m_bmpNew itself); an
 * immutable m_bmpResult is replaced by a mutable copy. Returns non-zero to abort. */
JNI(jint, SetVisualEffect)(JNIEnv *env, jobject thiz, jint step, jint total, jint effect, jint w, jint h, jobject task)
{
    static pthread_mutex_t fm = PTHREAD_MUTEX_INITIALIZER;
    static jint *px_prev, *px_new, *px_out;
    static int fw, fh;
    static jweak ftask;
    jclass tc, bc;
    jfieldID f_prev, f_new, f_res;
    jmethodID m_w, m_h, m_get, m_set, m_mut, m_rec, m_copy, m_cfg;
    jobject prev, nw, res;
    jintArray buf;
    int i, n, rc = 1;
    float a;
    if (!task) return 1;
    tc = (*env)->GetObjectClass(env, task);
    bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (!bc || !(f_prev = (*env)->GetFieldID(env, tc, "m_bmpPrev", "Landroid/graphics/Bitmap;"))
        || !(f_new = (*env)->GetFieldID(env, tc, "m_bmpNew", "Landroid/graphics/Bitmap;"))
        || !(f_res = (*env)->GetFieldID(env, tc, "m_bmpResult", "Landroid/graphics/Bitmap;"))
        || !(m_w = (*env)->GetMethodID(env, bc, "getWidth", "()I"))
        || !(m_h = (*env)->GetMethodID(env, bc, "getHeight", "()I"))
        || !(m_get = (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"))
        || !(m_set = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"))
        || !(m_mut = (*env)->GetMethodID(env, bc, "isMutable", "()Z"))
        || !(m_rec = (*env)->GetMethodID(env, bc, "isRecycled", "()Z"))
        || !(m_copy = (*env)->GetMethodID(env, bc, "copy", "(Landroid/graphics/Bitmap$Config;Z)Landroid/graphics/Bitmap;"))
        || !(m_cfg = (*env)->GetMethodID(env, bc, "getConfig", "()Landroid/graphics/Bitmap$Config;"))) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    prev = (*env)->GetObjectField(env, task, f_prev);
    nw = (*env)->GetObjectField(env, task, f_new);
    res = (*env)->GetObjectField(env, task, f_res);
    if (!prev || !nw || !res || bm_call(env, prev, m_rec, 1) != 0 || bm_call(env, nw, m_rec, 1) != 0
        || bm_call(env, res, m_rec, 1) != 0 || (i = bm_call(env, res, m_mut, 1)) < 0)
        goto out;
    if (!i) {
        jobject cfg = (*env)->CallObjectMethod(env, res, m_cfg), cp;
        if ((*env)->ExceptionCheck(env)) goto out;
        if (!cfg) {
            jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
            jfieldID fc = cc ? (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;") : NULL;
            if (!fc) goto out;
            cfg = (*env)->GetStaticObjectField(env, cc, fc);
        }
        cp = (*env)->CallObjectMethod(env, res, m_copy, cfg, JNI_TRUE);
        if (!cp || (*env)->ExceptionCheck(env)) goto out;
        (*env)->SetObjectField(env, task, f_res, cp);
        (*env)->DeleteLocalRef(env, res);
        res = cp;
    }
    if ((w = bm_call(env, res, m_w, 0)) <= 0 || (h = bm_call(env, res, m_h, 0)) <= 0 || bm_call(env, prev, m_w, 0) < w
        || bm_call(env, nw, m_w, 0) < w || bm_call(env, prev, m_h, 0) < h || bm_call(env, nw, m_h, 0) < h)
        goto out;
    n = w * h;
    if (!(buf = (*env)->NewIntArray(env, n))) goto out;
    pthread_mutex_lock(&fm);
    if (step == 0 || !ftask || !(*env)->IsSameObject(env, ftask, task) || fw != w || fh != h) {
        px_prev = realloc(px_prev, n * sizeof(jint));
        px_new = realloc(px_new, n * sizeof(jint));
        px_out = realloc(px_out, n * sizeof(jint));
        if (ftask) (*env)->DeleteWeakGlobalRef(env, ftask);
        ftask = NULL;
        (*env)->CallVoidMethod(env, prev, m_get, buf, 0, w, 0, 0, w, h);
        if (!(*env)->ExceptionCheck(env)) (*env)->GetIntArrayRegion(env, buf, 0, n, px_prev);
        if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, nw, m_get, buf, 0, w, 0, 0, w, h);
        if ((*env)->ExceptionCheck(env)) { pthread_mutex_unlock(&fm); goto out; }
        (*env)->GetIntArrayRegion(env, buf, 0, n, px_new);
        ftask = (*env)->NewWeakGlobalRef(env, task);
        fw = w;
        fh = h;
    }
    a = total > 0 ? (float)(step + 1) / total : 1.0f;
    a = a < 0 ? 0 : a > 1 ? 1 : a;
    for (i = 0; i < n; i++) {
        unsigned p = (unsigned)px_prev[i], q = (unsigned)px_new[i], o = 0;
        int s;
        for (s = 0; s < 32; s += 8) {
            float c = ((p >> s) & 255) * (1 - a) + ((q >> s) & 255) * a;
            o |= (unsigned)lrintf(c) << s;
        }
        px_out[i] = (jint)o;
    }
    (*env)->SetIntArrayRegion(env, buf, 0, n, px_out);
    pthread_mutex_unlock(&fm);
    (*env)->CallVoidMethod(env, res, m_set, buf, 0, w, 0, 0, w, h);
    rc = 0;
out:
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); rc = 1; }
    return rc;
}
