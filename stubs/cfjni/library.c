/*
 * Stand-in for the native engine library "cfjni" (native methods of
 * com.pellatia.utils.CCommandFramework), not the real engine. This half holds the
 * lifecycle, the event queue for PollUpdates, the WAV media library with its lists,
 * favourites, folders and bookmarks, and the licence answers (which always refuse).
 * The library is a text file <app data dir>/files/cfjni.db, rewritten after each change.
 */
#define _GNU_SOURCE
#include "cfjni.h"
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define JF(name) Java_com_pellatia_utils_CCommandFramework_Pellatia_1Command_1##name
#define JPS(name) Java_com_pellatia_utils_CCommandFramework_PSec_1##name

JavaVM *g_vm;

/* ------------------------------------------------------------------ locks, events */

static pthread_mutex_t g_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
void engine_lock(void) { pthread_mutex_lock(&g_lock); }
void engine_unlock(void) { pthread_mutex_unlock(&g_lock); }

/* event queue and run/poll flags: a leaf lock, never held while taking g_lock */
static pthread_mutex_t g_evm = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_evc = PTHREAD_COND_INITIALIZER;
#define EVQ 256
static int ev_type[EVQ], ev_data[EVQ], ev_head, ev_len;
static int g_poll_stop, g_terminated, g_gen;

/* serialises ScanDrive, RescanMedia, ScanOneFile and Checkdeletedtrack */
static pthread_mutex_t g_scanm = PTHREAD_MUTEX_INITIALIZER;

int engine_terminated(void)
{
    int t;
    pthread_mutex_lock(&g_evm);
    t = g_terminated;
    pthread_mutex_unlock(&g_evm);
    return t;
}

void engine_post_event(int type, int data)
{
    pthread_mutex_lock(&g_evm);
    if (ev_len == EVQ) { ev_head = (ev_head + 1) % EVQ; ev_len--; }   /* drop the oldest */
    ev_type[(ev_head + ev_len) % EVQ] = type;
    ev_data[(ev_head + ev_len) % EVQ] = data;
    ev_len++;
    pthread_cond_broadcast(&g_evc);
    pthread_mutex_unlock(&g_evm);
}

/* ------------------------------------------------------------------ library state */

typedef struct { int id, dur, rate, ch, bits; char *path, *title, *artist, *album, *genre; } track;
typedef struct { char *name; int *ids; int n, cap; } plist;
typedef struct { int track, pos; char *name; } bmark;

static track *T; static int nT, capT;          /* sorted by id */
static int g_next_id = 1;
static plist *FAV; static int nFav;             /* favourite lists (13), creation order */
static plist TMP[6];                            /* temporary lists 14..19, one per type */
static plist ACT; static int act_pl = -1, act_idx; /* active playlist (snapshot of ids) */
static bmark *BM; static int nBM;
static int g_sort_order;
static int g_dbgen = 1;                         /* bumped on every change of the track set */

static char g_bound[PATH_MAX], g_media[PATH_MAX];
static int g_dbdir_explicit, g_reopen;   /* g_reopen: Terminate closed the library, the next Init reads it anew */
static jobject g_holder, *g_grave; static int nGrave;

static char *sdup(const char *s) { return strdup(s ? s : ""); }

static int find_track(int id)
{
    int lo = 0, hi = nT - 1;
    while (lo <= hi) {
        int m = (lo + hi) / 2;
        if (T[m].id == id) return m;
        if (T[m].id < id) lo = m + 1; else hi = m - 1;
    }
    return -1;
}

static void pl_free(plist *p) { free(p->name); free(p->ids); memset(p, 0, sizeof *p); }
static void pl_add(plist *p, int id)
{
    if (p->n == p->cap) { p->cap = p->cap ? p->cap * 2 : 16; p->ids = realloc(p->ids, p->cap * sizeof(int)); }
    p->ids[p->n++] = id;
}
static int pl_has(const plist *p, int id) { for (int i = 0; i < p->n; i++) if (p->ids[i] == id) return 1; return 0; }
static void pl_set(plist *p, const char *name, const int *ids, int n)
{
    char *nm = sdup(name);
    pl_free(p);
    p->name = nm;
    for (int i = 0; i < n; i++) pl_add(p, ids[i]);
}
/* drops ids that are no longer tracks */
static void pl_purge(plist *p)
{
    int k = 0;
    for (int i = 0; i < p->n; i++) if (find_track(p->ids[i]) >= 0) p->ids[k++] = p->ids[i];
    p->n = k;
}

static void track_free(track *t) { free(t->path); free(t->title); free(t->artist); free(t->album); free(t->genre); }

static void state_clear(void)
{
    for (int i = 0; i < nT; i++) track_free(&T[i]);
    nT = 0;
    for (int i = 0; i < nFav; i++) pl_free(&FAV[i]);
    nFav = 0;
    for (int i = 0; i < 6; i++) pl_free(&TMP[i]);
    pl_free(&ACT); act_pl = -1; act_idx = 0;
    for (int i = 0; i < nBM; i++) free(BM[i].name);
    nBM = 0;
    g_next_id = 1;
    g_dbgen++;
}

static const char *base_name(const char *p) { const char *s = strrchr(p, '/'); return s ? s + 1 : p; }

static int add_track(const char *path, const wav_info *w)
{
    track *t;
    if (nT == capT) { capT = capT ? capT * 2 : 256; T = realloc(T, capT * sizeof(track)); }
    t = &T[nT++];
    t->id = g_next_id++;
    t->dur = w->duration_ms; t->rate = w->sample_rate; t->ch = w->channels; t->bits = w->bits;
    t->path = sdup(path);
    if (w->title[0]) t->title = sdup(w->title);
    else {   /* file name without its extension */
        const char *b = base_name(path), *dot = strrchr(b, '.');
        t->title = strndup(b, dot && dot != b ? (size_t)(dot - b) : strlen(b));
    }
    t->artist = sdup(w->artist); t->album = sdup(w->album); t->genre = sdup(w->genre);
    g_dbgen++;
    return t->id;
}

static void purge_lists(void)
{
    for (int i = 0; i < nFav; i++) pl_purge(&FAV[i]);
    for (int i = 0; i < 6; i++) pl_purge(&TMP[i]);
    pl_purge(&ACT);
    int k = 0;
    for (int i = 0; i < nBM; i++) {
        if (find_track(BM[i].track) >= 0) BM[k++] = BM[i]; else free(BM[i].name);
    }
    nBM = k;
}

/* ------------------------------------------------------------------ persistence */

static void put_esc(FILE *f, const char *s)
{
    for (s = s ? s : ""; *s; s++) {
        if (*s == '\\') fputs("\\\\", f);
        else if (*s == '\t') fputs("\\t", f);
        else if (*s == '\n') fputs("\\n", f);
        else if (*s == '\r') fputs("\\r", f);
        else fputc(*s, f);
    }
}
static void unesc(char *s)
{
    char *d = s;
    for (; *s; s++) {
        if (*s == '\\' && s[1]) {
            s++;
            *d++ = *s == 't' ? '\t' : *s == 'n' ? '\n' : *s == 'r' ? '\r' : *s;
        } else *d++ = *s;
    }
    *d = 0;
}
static void put_ids(FILE *f, const plist *p)
{
    for (int i = 0; i < p->n; i++) fprintf(f, i ? ",%d" : "%d", p->ids[i]);
}
static void get_ids(plist *p, const char *s)
{
    while (s && *s) {
        char *e;
        long v = strtol(s, &e, 10);
        if (e == s) break;
        pl_add(p, (int)v);
        s = *e == ',' ? e + 1 : e;
        if (!*e) break;
    }
}

static void db_file(char *buf, size_t n, const char *dir, const char *suffix) { snprintf(buf, n, "%s/cfjni.db%s", dir, suffix); }

static void db_save(void)
{
    char fn[PATH_MAX + 16], tmp[PATH_MAX + 16];
    FILE *f;
    if (!g_bound[0]) return;
    db_file(fn, sizeof fn, g_bound, "");
    db_file(tmp, sizeof tmp, g_bound, ".tmp");
    if (!(f = fopen(tmp, "w"))) return;
    fprintf(f, "cfjni-db\t1\nnext\t%d\n", g_next_id);
    for (int i = 0; i < nT; i++) {
        track *t = &T[i];
        fprintf(f, "track\t%d\t%d\t%d\t%d\t%d\t", t->id, t->dur, t->rate, t->ch, t->bits);
        put_esc(f, t->path); fputc('\t', f); put_esc(f, t->title); fputc('\t', f);
        put_esc(f, t->artist); fputc('\t', f); put_esc(f, t->album); fputc('\t', f);
        put_esc(f, t->genre); fputc('\n', f);
    }
    for (int i = 0; i < nFav; i++) {
        fputs("fav\t", f); put_esc(f, FAV[i].name); fputc('\t', f); put_ids(f, &FAV[i]); fputc('\n', f);
    }
    for (int i = 0; i < 6; i++) if (TMP[i].name) {
        fprintf(f, "tmp\t%d\t", 14 + i); put_esc(f, TMP[i].name); fputc('\t', f); put_ids(f, &TMP[i]); fputc('\n', f);
    }
    if (act_pl != -1) {
        fprintf(f, "act\t%d\t%d\t", act_pl, act_idx); put_esc(f, ACT.name); fputc('\t', f); put_ids(f, &ACT); fputc('\n', f);
    }
    for (int i = 0; i < nBM; i++) {
        fprintf(f, "bm\t%d\t%d\t", BM[i].track, BM[i].pos); put_esc(f, BM[i].name); fputc('\n', f);
    }
    if (fclose(f) == 0) rename(tmp, fn); else unlink(tmp);
}

static int split_tabs(char *line, char **fld, int max)
{
    int n = 0;
    char *s = line;
    while (n < max) {
        char *t = strchr(s, '\t');
        fld[n++] = s;
        if (!t) break;
        *t = 0;
        s = t + 1;
    }
    for (int i = 0; i < n; i++) unesc(fld[i]);
    return n;
}

static void db_load(void)
{
    char fn[PATH_MAX + 16], *line = NULL, *fld[12];
    size_t cap = 0;
    ssize_t len;
    FILE *f;
    db_file(fn, sizeof fn, g_bound, "");
    if (!(f = fopen(fn, "r"))) return;
    while ((len = getline(&line, &cap, f)) > 0) {
        int n;
        if (line[len - 1] == '\n') line[len - 1] = 0;
        n = split_tabs(line, fld, 12);
        if (n == 2 && !strcmp(fld[0], "next")) g_next_id = atoi(fld[1]);
        else if (n == 11 && !strcmp(fld[0], "track")) {
            track *t;
            if (nT == capT) { capT = capT ? capT * 2 : 256; T = realloc(T, capT * sizeof(track)); }
            t = &T[nT];
            t->id = atoi(fld[1]); t->dur = atoi(fld[2]); t->rate = atoi(fld[3]); t->ch = atoi(fld[4]); t->bits = atoi(fld[5]);
            if (nT > 0 && t->id <= T[nT - 1].id) continue;   /* keep ids sorted and unique */
            t->path = sdup(fld[6]); t->title = sdup(fld[7]); t->artist = sdup(fld[8]);
            t->album = sdup(fld[9]); t->genre = sdup(fld[10]);
            nT++;
            if (t->id >= g_next_id) g_next_id = t->id + 1;
        } else if (n == 3 && !strcmp(fld[0], "fav")) {
            FAV = realloc(FAV, (nFav + 1) * sizeof(plist));
            memset(&FAV[nFav], 0, sizeof(plist));
            FAV[nFav].name = sdup(fld[1]);
            get_ids(&FAV[nFav++], fld[2]);
        } else if (n == 4 && !strcmp(fld[0], "tmp")) {
            int ty = atoi(fld[1]);
            if (ty >= 14 && ty <= 19) { pl_set(&TMP[ty - 14], fld[2], NULL, 0); get_ids(&TMP[ty - 14], fld[3]); }
        } else if (n == 5 && !strcmp(fld[0], "act")) {
            act_pl = atoi(fld[1]); act_idx = atoi(fld[2]);
            pl_set(&ACT, fld[3], NULL, 0);
            get_ids(&ACT, fld[4]);
        } else if (n == 4 && !strcmp(fld[0], "bm")) {
            BM = realloc(BM, (nBM + 1) * sizeof(bmark));
            BM[nBM].track = atoi(fld[1]); BM[nBM].pos = atoi(fld[2]); BM[nBM].name = sdup(fld[3]);
            nBM++;
        }
    }
    free(line);
    fclose(f);
    purge_lists();
    g_dbgen++;
}

static void mkdirs(const char *dir)
{
    char p[PATH_MAX];
    snprintf(p, sizeof p, "%s", dir);
    for (char *s = p + 1; *s; s++) if (*s == '/') { *s = 0; mkdir(p, 0700); *s = '/'; }
    mkdir(p, 0700);
}

/* Points the library at <dir>/cfjni.db. A library bound to another file is replaced by
 * the one stored in dir; one kept only in memory so far is loaded over if dir holds a
 * file, else written there. Called with g_lock held. */
static void db_use_dir(const char *dir)
{
    char fn[PATH_MAX + 16];
    if (!dir || !*dir || !strcmp(dir, g_bound)) return;
    mkdirs(dir);
    db_file(fn, sizeof fn, dir, "");
    if (g_bound[0] || access(fn, F_OK) == 0) {
        state_clear();
        snprintf(g_bound, sizeof g_bound, "%s", dir);
        db_load();
    } else {
        snprintf(g_bound, sizeof g_bound, "%s", dir);
        db_save();
    }
}

/* ------------------------------------------------------------------ derived orders */

static int icmp_last_empty(const char *a, const char *b)
{
    if (!*a != !*b) return *a ? -1 : 1;   /* empty tags sort last */
    return strcasecmp(a, b);
}
static int cmp_title(const track *a, const track *b)
{
    int c = strcasecmp(a->title, b->title);
    if (!c) c = strcmp(a->title, b->title);
    if (!c) c = strcmp(a->path, b->path);
    return c ? c : a->id - b->id;
}

static int g_sort_pl;   /* comparator context, used under g_lock only */
static const char *grp_key(const track *t, int pl) { return pl == 1 ? t->artist : pl == 2 ? t->album : t->genre; }
static int cmp_idx(const void *x, const void *y)
{
    const track *a = &T[*(const int *)x], *b = &T[*(const int *)y];
    int c;
    if (g_sort_pl == 0) return cmp_title(a, b);
    if ((c = icmp_last_empty(grp_key(a, g_sort_pl), grp_key(b, g_sort_pl)))) return c;
    if (g_sort_pl == 1 && (c = icmp_last_empty(a->album, b->album))) return c;
    if (g_sort_pl == 3) return cmp_title(a, b);
    c = strcmp(a->path, b->path);          /* album tracks in file order */
    return c ? c : a->id - b->id;
}

/* list 0 (title order) and the groupings of lists 1..3, rebuilt when g_dbgen moves */
typedef struct { int start, end, sub_start, sub_end; } span;
typedef struct { int gen; plist ord; span *grp; int nGrp; span *sub; int nSub; } grouping;
static grouping G[4];

static grouping *grouping_get(int pl)
{
    grouping *g = &G[pl];
    int *ix;
    if (g->gen == g_dbgen) return g;
    ix = malloc((nT ? nT : 1) * sizeof(int));
    for (int i = 0; i < nT; i++) ix[i] = i;
    g_sort_pl = pl;
    qsort(ix, nT, sizeof(int), cmp_idx);
    g->ord.n = 0;
    for (int i = 0; i < nT; i++) pl_add(&g->ord, T[ix[i]].id);
    free(g->grp); free(g->sub);
    g->grp = malloc((nT + 1) * sizeof(span)); g->sub = malloc((nT + 1) * sizeof(span));
    g->nGrp = g->nSub = 0;
    if (pl > 0) {
        for (int i = 0; i < nT; i++) {
            const track *t = &T[ix[i]], *p = i ? &T[ix[i - 1]] : NULL;
            int newg = !p || strcasecmp(grp_key(t, pl), grp_key(p, pl));
            if (newg) {
                if (g->nGrp) g->grp[g->nGrp - 1].end = i;
                g->grp[g->nGrp++] = (span){ i, nT, g->nSub, g->nSub };
            }
            if (pl == 1 && (newg || strcasecmp(t->album, p->album))) {
                if (g->nSub) g->sub[g->nSub - 1].end = i;
                g->sub[g->nSub++] = (span){ i, nT, 0, 0 };
            }
            if (pl == 1) g->grp[g->nGrp - 1].sub_end = g->nSub;
        }
    }
    free(ix);
    g->gen = g_dbgen;
    return g;
}

/* folders: directories holding tracks, by path; tracks inside by file name */
typedef struct { char *dir; int start, end; } folder;
static folder *FD; static int nFD, fd_gen; static plist FDord;
/* by directory, then file name */
static int cmp_dir_idx(const void *x, const void *y)
{
    const track *a = &T[*(const int *)x], *b = &T[*(const int *)y];
    const char *sa = strrchr(a->path, '/'), *sb = strrchr(b->path, '/');
    size_t la = sa ? (size_t)(sa - a->path) : 0, lb = sb ? (size_t)(sb - b->path) : 0;
    int c = memcmp(a->path, b->path, la < lb ? la : lb);
    if (!c) c = (la > lb) - (la < lb);
    if (!c) c = strcmp(a->path + la, b->path + lb);
    return c ? c : a->id - b->id;
}
static void folders_get(void)
{
    int *ix;
    if (fd_gen == g_dbgen) return;
    for (int i = 0; i < nFD; i++) free(FD[i].dir);
    nFD = 0; FDord.n = 0;
    ix = malloc((nT ? nT : 1) * sizeof(int));
    for (int i = 0; i < nT; i++) ix[i] = i;
    qsort(ix, nT, sizeof(int), cmp_dir_idx);
    FD = realloc(FD, (nT + 1) * sizeof(folder));
    for (int i = 0; i < nT; i++) {
        const char *p = T[ix[i]].path, *sl = strrchr(p, '/');
        size_t dl = sl ? (size_t)(sl - p) : 0;
        if (!nFD || strlen(FD[nFD - 1].dir) != dl || strncmp(FD[nFD - 1].dir, p, dl)) {
            if (nFD) FD[nFD - 1].end = i;
            FD[nFD].dir = strndup(p, dl); FD[nFD].start = i; FD[nFD].end = nT;
            nFD++;
        }
        pl_add(&FDord, T[ix[i]].id);
    }
    free(ix);
    fd_gen = g_dbgen;
}

/* resolves a playlist id (+ name) to its ids; valid while g_lock is held */
static const plist *list_get(int pl, const char *name)
{
    if (pl >= 0 && pl <= 3) return &grouping_get(pl)->ord;
    if (pl == 12) return &ACT;
    if (pl == 13 && name) {
        for (int i = 0; i < nFav; i++) if (!strcmp(FAV[i].name, name)) return &FAV[i];
        for (int i = 0; i < nFav; i++) if (!strcasecmp(FAV[i].name, name)) return &FAV[i];
        return NULL;
    }
    if (pl >= 14 && pl <= 19) return TMP[pl - 14].name ? &TMP[pl - 14] : NULL;
    return NULL;
}

/* ------------------------------------------------------------------ functions for playback.c */

int lib_track_path(int track_id, char *buf, int n)
{
    int r = -1, i;
    engine_lock();
    if ((i = find_track(track_id)) >= 0 && n > 0) { snprintf(buf, n, "%s", T[i].path); r = 0; }
    engine_unlock();
    return r;
}
int lib_track_duration_ms(int track_id)
{
    int r = -1, i;
    engine_lock();
    if ((i = find_track(track_id)) >= 0) r = T[i].dur;
    engine_unlock();
    return r;
}
int lib_active_count(void) { int n; engine_lock(); n = ACT.n; engine_unlock(); return n; }
int lib_active_track(int index)
{
    int r = -1;
    engine_lock();
    if (index >= 0 && index < ACT.n) r = ACT.ids[index];
    engine_unlock();
    return r;
}
int lib_active_index(int track_id)
{
    int r = -1;
    engine_lock();
    for (int i = 0; i < ACT.n; i++) if (ACT.ids[i] == track_id) { r = i; break; }
    engine_unlock();
    return r;
}
int lib_active_current(void)
{
    int r;
    engine_lock();
    r = ACT.n == 0 ? -1 : (act_idx >= 0 && act_idx < ACT.n ? act_idx : 0);
    engine_unlock();
    return r;
}
void lib_set_active_current(int index) { engine_lock(); act_idx = index; engine_unlock(); }
int lib_active_playlist_id(void) { int r; engine_lock(); r = act_pl; engine_unlock(); return r; }
int lib_sort_order(void) { int r; engine_lock(); r = g_sort_order; engine_unlock(); return r; }
int lib_track_id_for_path(const char *path)
{
    int r = -1;
    if (!path) return -1;
    engine_lock();
    for (int i = 0; i < nT; i++) if (!strcmp(T[i].path, path)) { r = T[i].id; break; }
    engine_unlock();
    return r;
}
jobject engine_audio_holder(void) { jobject h; engine_lock(); h = g_holder; engine_unlock(); return h; }

/* ------------------------------------------------------------------ JNI string helpers */

/* UTF-8 (bytes that are not UTF-8 are taken as Latin-1) to a Java string; never NULL input */
static jstring jstr(JNIEnv *env, const char *s)
{
    const unsigned char *p = (const unsigned char *)(s ? s : "");
    size_t n = strlen((const char *)p);
    jchar *u = malloc((n + 1) * sizeof(jchar));
    jsize k = 0;
    jstring r;
    while (*p) {
        unsigned c = *p, cp = c;
        int len = c < 0x80 ? 1 : (c >> 5) == 6 ? 2 : (c >> 4) == 14 ? 3 : (c >> 3) == 30 ? 4 : 0, ok = len > 0;
        if (len > 1) {
            cp = c & (0x7F >> len);
            for (int i = 1; i < len && ok; i++) {
                if ((p[i] & 0xC0) != 0x80) ok = 0; else cp = (cp << 6) | (p[i] & 0x3F);
            }
            if (ok && (cp < (len == 2 ? 0x80u : len == 3 ? 0x800u : 0x10000u) || cp > 0x10FFFF || (cp >= 0xD800 && cp < 0xE000))) ok = 0;
        }
        if (!ok) { u[k++] = (jchar)c; p++; continue; }
        if (cp >= 0x10000) { cp -= 0x10000; u[k++] = (jchar)(0xD800 + (cp >> 10)); u[k++] = (jchar)(0xDC00 + (cp & 0x3FF)); }
        else u[k++] = (jchar)cp;
        p += len;
    }
    r = (*env)->NewString(env, u, k);
    free(u);
    return r;
}

/* Java string to malloc'd UTF-8, NULL for null */
static char *cstr(JNIEnv *env, jstring s)
{
    jsize n, i;
    jchar *u;
    char *r, *d;
    if (!s) return NULL;
    n = (*env)->GetStringLength(env, s);
    u = malloc((n + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, s, 0, n, u);
    d = r = malloc(n * 3 + 1);
    for (i = 0; i < n; i++) {
        unsigned c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
            *d++ = (char)(0xF0 | (c >> 18)); *d++ = (char)(0x80 | ((c >> 12) & 0x3F));
            *d++ = (char)(0x80 | ((c >> 6) & 0x3F)); *d++ = (char)(0x80 | (c & 0x3F));
        } else if (c < 0x80) *d++ = (char)c;
        else if (c < 0x800) { *d++ = (char)(0xC0 | (c >> 6)); *d++ = (char)(0x80 | (c & 0x3F)); }
        else { *d++ = (char)(0xE0 | (c >> 12)); *d++ = (char)(0x80 | ((c >> 6) & 0x3F)); *d++ = (char)(0x80 | (c & 0x3F)); }
    }
    *d = 0;
    free(u);
    return r;
}

static jsize alen(JNIEnv *env, jintArray a) { return a ? (*env)->GetArrayLength(env, a) : 0; }
static void aset(JNIEnv *env, jintArray a, int i, int v)
{
    if (i >= 0 && i < alen(env, a)) (*env)->SetIntArrayRegion(env, a, i, 1, &v);
}
static jobjectArray jstr_array(JNIEnv *env, char **s, int n)
{
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = (*env)->NewObjectArray(env, n, sc, NULL);
    for (int i = 0; i < n && a; i++) {
        jstring js = jstr(env, s[i]);
        (*env)->SetObjectArrayElement(env, a, i, js);
        (*env)->DeleteLocalRef(env, js);
    }
    return a;
}

/* ------------------------------------------------------------------ scanning */

/* media root: SetMediaPath, else Environment.getExternalStorageDirectory(), else
 * $EXTERNAL_STORAGE, else /sdcard */
static void media_root(JNIEnv *env, char *out, size_t n)
{
    const char *e;
    engine_lock();
    snprintf(out, n, "%s", g_media);
    engine_unlock();
    if (out[0]) return;
    {
        jclass c = (*env)->FindClass(env, "android/os/Environment");
        jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "getExternalStorageDirectory", "()Ljava/io/File;") : NULL;
        jobject f = m ? (*env)->CallStaticObjectMethod(env, c, m) : NULL;
        if (!(*env)->ExceptionCheck(env) && f) {
            jclass fc = (*env)->GetObjectClass(env, f);
            jmethodID am = (*env)->GetMethodID(env, fc, "getAbsolutePath", "()Ljava/lang/String;");
            jstring s = am ? (*env)->CallObjectMethod(env, f, am) : NULL;
            if (!(*env)->ExceptionCheck(env) && s) {
                char *p = cstr(env, s);
                snprintf(out, n, "%s", p);
                free(p);
            }
        }
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    if (!out[0]) snprintf(out, n, "%s", (e = getenv("EXTERNAL_STORAGE")) && *e ? e : "/sdcard");
}

static int cmp_str(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }

typedef struct { char **known; int nKnown, added; } scan_ctx;

static int is_wav_name(const char *name)
{
    size_t l = strlen(name);
    return l > 4 && !strcasecmp(name + l - 4, ".wav");
}

static void scan_dir(scan_ctx *sc, const char *dir, int depth)
{
    struct dirent **ent;
    int n;
    if (depth > 32 || (n = scandir(dir, &ent, NULL, alphasort)) < 0) return;
    for (int i = 0; i < n; i++) {
        const char *nm = ent[i]->d_name;
        char path[PATH_MAX];
        struct stat st;
        if (nm[0] != '.' && (size_t)snprintf(path, sizeof path, "%s/%s", dir, nm) < sizeof path && lstat(path, &st) == 0) {
            if (S_ISDIR(st.st_mode)) scan_dir(sc, path, depth + 1);
            else if ((S_ISREG(st.st_mode) || (S_ISLNK(st.st_mode) && stat(path, &st) == 0 && S_ISREG(st.st_mode)))
                     && is_wav_name(nm)) {
                const char *key = path;
                wav_info w;
                if (!bsearch(&key, sc->known, sc->nKnown, sizeof(char *), cmp_str) && wav_read_info(path, &w) == 0) {
                    engine_lock();
                    add_track(path, &w);
                    engine_unlock();
                    sc->added++;
                }
            }
        }
        free(ent[i]);
    }
    free(ent);
}

/* adds the WAV files under the media root that are not in the library yet; g_scanm held */
static int scan_media(JNIEnv *env)
{
    char root[PATH_MAX];
    scan_ctx sc = { 0 };
    size_t l;
    media_root(env, root, sizeof root);
    l = strlen(root);
    while (l > 1 && root[l - 1] == '/') root[--l] = 0;
    engine_lock();
    sc.known = malloc((nT ? nT : 1) * sizeof(char *));
    for (int i = 0; i < nT; i++) sc.known[i] = sdup(T[i].path);
    sc.nKnown = nT;
    engine_unlock();
    qsort(sc.known, sc.nKnown, sizeof(char *), cmp_str);
    scan_dir(&sc, root, 0);
    for (int i = 0; i < sc.nKnown; i++) free(sc.known[i]);
    free(sc.known);
    engine_lock();
    if (sc.added) db_save();
    engine_unlock();
    return sc.added;
}

/* ------------------------------------------------------------------ JNI: lifecycle */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

#define DEFAULT_DATA_DIR "/data/data/com.pellatia.wp"

JNIEXPORT jint JNICALL JF(Init)(JNIEnv *env, jobject thiz)
{
    struct stat st;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_evm);
    if (g_terminated) { ev_len = 0; ev_head = 0; }
    g_terminated = 0;
    g_poll_stop = 0;
    pthread_mutex_unlock(&g_evm);
    engine_lock();
    if (g_reopen && g_bound[0]) { state_clear(); db_load(); }   /* reopened: the library is read from its file */
    g_reopen = 0;
    if (!g_bound[0] && stat(DEFAULT_DATA_DIR, &st) == 0 && S_ISDIR(st.st_mode)) db_use_dir(DEFAULT_DATA_DIR "/files");
    engine_unlock();
    return 0;
}

JNIEXPORT jint JNICALL JF(Terminate)(JNIEnv *env, jobject thiz)
{
    jobject h, *grave;
    int ng;
    (void)thiz;
    play_on_terminate();
    pthread_mutex_lock(&g_evm);
    g_terminated = 1;
    g_poll_stop = 1;
    g_gen++;
    pthread_cond_broadcast(&g_evc);
    pthread_mutex_unlock(&g_evm);
    engine_lock();
    g_reopen = 1;
    h = g_holder; g_holder = NULL;
    grave = g_grave; ng = nGrave; g_grave = NULL; nGrave = 0;
    engine_unlock();
    if (h) (*env)->DeleteGlobalRef(env, h);
    for (int i = 0; i < ng; i++) (*env)->DeleteGlobalRef(env, grave[i]);
    free(grave);
    return 0;
}

JNIEXPORT jint JNICALL JF(TerminatePollUpdates)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_evm);
    g_poll_stop = 1;
    pthread_cond_broadcast(&g_evc);
    pthread_mutex_unlock(&g_evm);
    return 0;
}

JNIEXPORT jint JNICALL JF(PollUpdates)(JNIEnv *env, jobject thiz, jintArray type, jintArray data)
{
    int t, d, g;
    (void)thiz;
    pthread_mutex_lock(&g_evm);
    g = g_gen;   /* a poller from before a Terminate ends even if Init came first */
    while (!g_poll_stop && g_gen == g && ev_len == 0) pthread_cond_wait(&g_evc, &g_evm);
    if (g_poll_stop || g_gen != g) { pthread_mutex_unlock(&g_evm); return 1; }
    t = ev_type[ev_head]; d = ev_data[ev_head];
    ev_head = (ev_head + 1) % EVQ; ev_len--;
    pthread_mutex_unlock(&g_evm);
    aset(env, type, 0, t);
    aset(env, data, 0, d);
    return 0;
}

/* every engine thread but AudioRun (playback.c) idles until Terminate */
static void run_until_terminate(void)
{
    pthread_mutex_lock(&g_evm);
    int g = g_gen;
    while (g_gen == g) pthread_cond_wait(&g_evc, &g_evm);
    pthread_mutex_unlock(&g_evm);
}
JNIEXPORT void JNICALL JF(AVRun)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; run_until_terminate(); }
JNIEXPORT void JNICALL JF(VSPRun)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; run_until_terminate(); }
JNIEXPORT void JNICALL JF(PPMRun)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; run_until_terminate(); }
JNIEXPORT void JNICALL JF(UIERun)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; run_until_terminate(); }
JNIEXPORT void JNICALL JF(CFERun)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; run_until_terminate(); }

JNIEXPORT void JNICALL JF(SetAudioTrack)(JNIEnv *env, jobject thiz, jobject holder)
{
    (void)thiz;
    engine_lock();
    /* the audio thread may still hold the old one: release it at Terminate */
    if (g_holder) { g_grave = realloc(g_grave, (nGrave + 1) * sizeof(jobject)); g_grave[nGrave++] = g_holder; }
    g_holder = holder ? (*env)->NewGlobalRef(env, holder) : NULL;
    engine_unlock();
}

JNIEXPORT jint JNICALL JF(SetDatabasePath)(JNIEnv *env, jobject thiz, jstring path)
{
    char *p = cstr(env, path);
    (void)thiz;
    if (!p || !*p) { free(p); return -1; }
    engine_lock();
    g_dbdir_explicit = 1;
    db_use_dir(p);
    engine_unlock();
    free(p);
    return 0;
}

JNIEXPORT jint JNICALL JF(SetMediaPath)(JNIEnv *env, jobject thiz, jstring path)
{
    char *p = cstr(env, path);
    (void)thiz;
    engine_lock();
    snprintf(g_media, sizeof g_media, "%s", p ? p : "");
    engine_unlock();
    free(p);
    return 0;
}

/* Java passes <dataDir>/lib/libcfjni.so: the library lives in <dataDir>/files. Never 0
 * (0 would switch the app into its beta mode, which skips the licence check). */
JNIEXPORT jint JNICALL JF(SetTrackList)(JNIEnv *env, jobject thiz, jstring path, jintArray hash, jint n)
{
    char *p = cstr(env, path), *s;
    (void)thiz; (void)hash; (void)n;
    if (p && (s = strrchr(p, '/')) && s != p) {
        *s = 0;                                                  /* <dataDir>/lib */
        if (!strcmp(base_name(p), "lib") && (s = strrchr(p, '/')) && s != p) *s = 0;
        if (strlen(p) + 7 < PATH_MAX) {
            strcat(p, "/files");
            engine_lock();
            if (!g_dbdir_explicit) db_use_dir(p);
            engine_unlock();
        }
    }
    free(p);
    return 1;
}

JNIEXPORT jint JNICALL JF(ImportSystemPlaylist)(JNIEnv *env, jobject thiz, jstring name, jobjectArray a, jint n)
{ (void)env; (void)thiz; (void)name; (void)a; (void)n; return 0; }
JNIEXPORT jint JNICALL JF(SetDisplayProperty)(JNIEnv *env, jobject thiz, jobject p)
{ (void)env; (void)thiz; (void)p; return 0; }

/* ------------------------------------------------------------------ JNI: licence answers */

/* 3 = trial over; nothing here ever answers otherwise */
JNIEXPORT jint JNICALL JPS(InitTry)(JNIEnv *env, jobject thiz, jobject app, jobject cr, jstring apk, jintArray days)
{
    (void)thiz; (void)app; (void)cr; (void)apk;
    aset(env, days, 0, 0);
    return 3;
}
/* 1 = licence check due */
JNIEXPORT jint JNICALL JPS(Init)(JNIEnv *env, jobject thiz, jobject app, jobject cr, jstring dir)
{ (void)env; (void)thiz; (void)app; (void)cr; (void)dir; return 1; }

JNIEXPORT jint JNICALL JPS(GetNonce)(JNIEnv *env, jobject thiz)
{
    unsigned v = 0;
    int fd = open("/dev/urandom", O_RDONLY);
    (void)env; (void)thiz;
    if (fd < 0 || read(fd, &v, sizeof v) != (ssize_t)sizeof v) {
        struct timeval tv;
        gettimeofday(&tv, NULL);
        v = (unsigned)(tv.tv_sec * 1000003u) ^ (unsigned)tv.tv_usec ^ ((unsigned)getpid() << 16) ^ (unsigned)random();
    }
    if (fd >= 0) close(fd);
    return (jint)v;
}
/* accepted; nothing is stored, so PSec_Init keeps answering 1 */
JNIEXPORT jint JNICALL JPS(Rst)(JNIEnv *env, jobject thiz, jint a, jstring s, jint b, jbyteArray d)
{ (void)env; (void)thiz; (void)a; (void)s; (void)b; (void)d; return 0; }

/* ------------------------------------------------------------------ JNI: media library */

JNIEXPORT jint JNICALL JF(CheckNoRecords)(JNIEnv *env, jobject thiz)
{
    int n;
    (void)env; (void)thiz;
    engine_lock(); n = nT; engine_unlock();
    return n;
}

JNIEXPORT jint JNICALL JF(ScanDrive)(JNIEnv *env, jobject thiz)
{
    int n;
    (void)thiz;
    pthread_mutex_lock(&g_scanm);
    n = scan_media(env);
    pthread_mutex_unlock(&g_scanm);
    return n;
}

JNIEXPORT jint JNICALL JF(ScanOneFile)(JNIEnv *env, jobject thiz, jstring jpath)
{
    char *path = cstr(env, jpath);
    wav_info w;
    int r = 1;
    (void)thiz;
    if (!path) return 1;
    pthread_mutex_lock(&g_scanm);
    if (wav_read_info(path, &w) == 0) {
        r = 0;
        engine_lock();
        if (lib_track_id_for_path(path) < 0) { add_track(path, &w); db_save(); }
        engine_unlock();
    }
    pthread_mutex_unlock(&g_scanm);
    free(path);
    return r;
}

JNIEXPORT jint JNICALL JF(Checkdeletedtrack)(JNIEnv *env, jobject thiz)
{
    int k = 0, dropped = 0;
    struct stat st;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_scanm);
    engine_lock();
    for (int i = 0; i < nT; i++) {
        if (stat(T[i].path, &st) == 0 && S_ISREG(st.st_mode)) T[k++] = T[i];
        else { track_free(&T[i]); dropped++; }
    }
    nT = k;
    if (dropped) { g_dbgen++; purge_lists(); db_save(); }
    engine_unlock();
    pthread_mutex_unlock(&g_scanm);
    return dropped;
}

JNIEXPORT jint JNICALL JF(RescanMedia)(JNIEnv *env, jobject thiz, jint mode)
{
    int n;
    (void)thiz;
    pthread_mutex_lock(&g_scanm);
    if (mode == 1) {   /* full rebuild: tracks, favourites, bookmarks and lists go */
        engine_lock();
        int next = g_next_id;
        state_clear();
        g_next_id = next;   /* new ids never reuse old ones */
        db_save();
        engine_unlock();
    }
    n = scan_media(env);
    pthread_mutex_unlock(&g_scanm);
    return n;
}

/* list 0 is kept in title order and lists 1..3 in grouping order at all times, so
 * Sort only has to succeed (1 would mean failure) */
JNIEXPORT jint JNICALL JF(Sort)(JNIEnv *env, jobject thiz, jint type)
{
    (void)env; (void)thiz;
    engine_lock();
    if (type >= 0 && type <= 3) grouping_get(type);
    else if (type == 4) folders_get();
    engine_unlock();
    return 0;
}

JNIEXPORT jint JNICALL JF(SetSortOrder)(JNIEnv *env, jobject thiz, jint order)
{
    (void)env; (void)thiz;
    engine_lock(); g_sort_order = order ? 1 : 0; engine_unlock();
    return 0;
}

/* ------------------------------------------------------------------ JNI: lists */

JNIEXPORT jint JNICALL JF(GetTrackCount)(JNIEnv *env, jobject thiz, jint pl, jstring jname)
{
    char *name = cstr(env, jname);
    const plist *l;
    int n;
    (void)thiz;
    engine_lock();
    n = (l = list_get(pl, name)) ? l->n : 0;
    engine_unlock();
    free(name);
    return n;
}

JNIEXPORT jint JNICALL JF(GetTrackList)(JNIEnv *env, jobject thiz, jint pl, jstring jname, jint start, jint count,
                                        jintArray ids, jintArray types)
{
    char *name = cstr(env, jname);
    const plist *l;
    int r = -1;
    (void)thiz;
    engine_lock();
    l = list_get(pl, name);
    if (l && start >= 0 && start < l->n && count > 0) {
        int n = l->n - start;
        if (n > count) n = count;
        if (n > alen(env, ids)) n = alen(env, ids);
        (*env)->SetIntArrayRegion(env, ids, 0, n, l->ids + start);
        for (int i = 0; i < n; i++) aset(env, types, i, 0);
        r = 0;
    }
    engine_unlock();
    free(name);
    return r;
}

JNIEXPORT jint JNICALL JF(SetActivePlayList)(JNIEnv *env, jobject thiz, jint pl, jstring jname, jint index)
{
    char *name = cstr(env, jname);
    const plist *l;
    int r = 0;
    (void)thiz;
    engine_lock();
    if (pl != 12) {
        if ((l = list_get(pl, name)) != NULL) {
            int *copy = malloc((l->n ? l->n : 1) * sizeof(int));
            memcpy(copy, l->ids, l->n * sizeof(int));
            pl_set(&ACT, name, copy, l->n);
            free(copy);
        } else { pl_set(&ACT, name, NULL, 0); r = -1; }
        act_pl = pl;
    }
    act_idx = index;
    db_save();
    engine_unlock();
    free(name);
    return r;
}

/* ------------------------------------------------------------------ JNI: track info */

JNIEXPORT jint JNICALL Java_com_pellatia_utils_CCommandFramework_Pellatia_1Command_1GetTrackInfo__ILcom_pellatia_utils_CTrackInfo_2(
    JNIEnv *env, jobject thiz, jint id, jobject ti)
{
    int cur = play_current_track(), st = play_state(), el = play_elapsed_ms(), i, dur = 0;
    char *s[4] = { 0 };
    static const char *names[4] = { "m_sTitle", "m_sArtist", "m_sAlbum", "m_sGenre" };
    jclass c;
    (void)thiz;
    if (!ti) return -1;
    engine_lock();
    if ((i = find_track(id)) >= 0) {
        s[0] = sdup(T[i].title); s[1] = sdup(T[i].artist); s[2] = sdup(T[i].album); s[3] = sdup(T[i].genre);
        dur = T[i].dur;
    }
    engine_unlock();
    if (i < 0) return -1;
    c = (*env)->GetObjectClass(env, ti);
    (*env)->SetIntField(env, ti, (*env)->GetFieldID(env, c, "m_iTrackId", "I"), id);
    (*env)->SetIntField(env, ti, (*env)->GetFieldID(env, c, "m_iTotalTime", "I"), dur);
    for (int k = 0; k < 4; k++) {
        jstring js = jstr(env, s[k]);
        (*env)->SetObjectField(env, ti, (*env)->GetFieldID(env, c, names[k], "Ljava/lang/String;"), js);
        (*env)->DeleteLocalRef(env, js);
        free(s[k]);
    }
    if (cur == id) {
        (*env)->SetIntField(env, ti, (*env)->GetFieldID(env, c, "m_iElapsedTime", "I"), el);
        (*env)->SetIntField(env, ti, (*env)->GetFieldID(env, c, "m_iIsPlayed", "I"), st);
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_pellatia_utils_CCommandFramework_Pellatia_1Command_1GetTrackInfo__IILjava_lang_String_2(
    JNIEnv *env, jobject thiz, jint id, jint type, jstring buf)
{
    char *s = NULL;
    int i;
    jstring r;
    (void)thiz; (void)buf;
    engine_lock();
    if ((i = find_track(id)) >= 0) {
        if (type == 0 || type == 10) s = sdup(T[i].path);
        else if (type == 3) s = sdup(T[i].title);
        else if (type == 19) s = sdup("PCM");
    }
    engine_unlock();
    r = jstr(env, s ? s : "");   /* 7 (album-art file): none in WAV files */
    free(s);
    return r;
}

JNIEXPORT jint JNICALL Java_com_pellatia_utils_CCommandFramework_Pellatia_1Command_1GetTrackInfo__II_3I(
    JNIEnv *env, jobject thiz, jint id, jint type, jintArray out)
{
    int i, v = 0;
    (void)thiz;
    engine_lock();
    i = find_track(id);
    if (type == 9) v = i >= 0 ? lib_active_index(id) : -1;
    else if (i >= 0) {
        const track *t = &T[i];
        v = type == 6 ? t->dur : type == 14 ? t->rate : type == 15 ? t->ch :
            type == 16 ? t->rate * t->ch * t->bits : 0;   /* 11/12: no embedded picture */
    }
    engine_unlock();
    aset(env, out, 0, v);
    return i >= 0 ? 0 : -1;
}

/* ------------------------------------------------------------------ JNI: artists, albums, genres */

/* handles: level 0 = group index + 1; artists' level 1 = album-of-artist index + 1 */
static int ml_span(int pl, int parent, int level, int *start, int *end, int *is_groups)
{
    grouping *g;
    if (pl < 1 || pl > 3) return 0;
    g = grouping_get(pl);
    *is_groups = 0;
    if (level == 0) { *start = 0; *end = g->nGrp; *is_groups = 1; return 1; }
    if (level == 1 && parent >= 1 && parent <= g->nGrp) {
        const span *s = &g->grp[parent - 1];
        if (pl == 1) { *start = s->sub_start; *end = s->sub_end; *is_groups = 2; }
        else { *start = s->start; *end = s->end; }
        return 1;
    }
    if (level == 2 && pl == 1 && parent >= 1 && parent <= g->nSub) {
        *start = g->sub[parent - 1].start; *end = g->sub[parent - 1].end;
        return 1;
    }
    return 0;
}

JNIEXPORT jint JNICALL JF(GetMultiLevelTrackCount)(JNIEnv *env, jobject thiz, jint pl, jstring name, jint parent, jint level)
{
    int a, b, kind, n = 0;
    (void)env; (void)thiz; (void)name;
    engine_lock();
    if (ml_span(pl, parent, level, &a, &b, &kind)) n = b - a;
    engine_unlock();
    return n;
}

/* argument 5 is the number wanted (the array size), argument 6 the start offset */
JNIEXPORT jint JNICALL JF(GetMultiLevelTrackList)(JNIEnv *env, jobject thiz, jint pl, jstring name, jint parent, jint level,
                                                  jint max, jint start, jintArray ids, jintArray handles)
{
    int a, b, kind, n = 0;
    (void)thiz; (void)name;
    engine_lock();
    if (ml_span(pl, parent, level, &a, &b, &kind) && start >= 0) {
        grouping *g = &G[pl];
        for (int k = a + start; k < b && n < max && n < alen(env, ids); k++, n++) {
            int pos = kind == 1 ? g->grp[k].start : kind == 2 ? g->sub[k].start : k;
            aset(env, ids, n, g->ord.ids[pos]);
            aset(env, handles, n, kind ? k + 1 : 0);
        }
    }
    engine_unlock();
    return n;
}

/* ------------------------------------------------------------------ JNI: folders */

JNIEXPORT jstring JNICALL JF(GetFolderData)(JNIEnv *env, jobject thiz, jint capacity, jintArray handles, jintArray reps,
                                            jintArray counts, jintArray outN)
{
    size_t cap = 1, len = 0;
    char *names = malloc(cap);
    int n;
    jstring r;
    (void)thiz;
    names[0] = 0;
    engine_lock();
    folders_get();
    n = nFD;
    if (n > capacity) n = capacity;
    if (n > alen(env, handles)) n = alen(env, handles);
    if (n > alen(env, reps)) n = alen(env, reps);
    if (n > alen(env, counts)) n = alen(env, counts);
    if (n < 0) n = 0;
    for (int k = 0; k < n; k++) {
        const char *nm = FD[k].dir[0] ? base_name(FD[k].dir) : "/";
        size_t l = strlen(nm);
        if (!*nm) nm = "/", l = 1;
        names = realloc(names, cap = len + l + 2);
        if (k) names[len++] = ';';
        for (size_t j = 0; j < l; j++) names[len++] = nm[j] == ';' ? ',' : nm[j];
        names[len] = 0;
        aset(env, handles, k, k + 1);
        aset(env, reps, k, FDord.ids[FD[k].start]);
        aset(env, counts, k, FD[k].end - FD[k].start);
    }
    engine_unlock();
    aset(env, outN, 0, n);
    r = jstr(env, names);
    free(names);
    return r;
}

JNIEXPORT jint JNICALL JF(GetFolderTrackList)(JNIEnv *env, jobject thiz, jint handle, jint count, jintArray ids)
{
    int n = 0;
    (void)thiz;
    engine_lock();
    folders_get();
    if (handle >= 1 && handle <= nFD) {
        const folder *f = &FD[handle - 1];
        for (int k = f->start; k < f->end && n < count && n < alen(env, ids); k++, n++) aset(env, ids, n, FDord.ids[k]);
    }
    engine_unlock();
    return n;
}

/* ------------------------------------------------------------------ JNI: custom lists, favourites */

static plist *fav_find(const char *name)
{
    return (plist *)list_get(13, name);
}

JNIEXPORT jint JNICALL JF(CreateCustomPlayList)(JNIEnv *env, jobject thiz, jint type, jstring jname, jintArray jids,
                                                jint n, jint mode)
{
    char *name = cstr(env, jname);
    int *ids, r = -1;
    (void)thiz;
    if (n > alen(env, jids)) n = alen(env, jids);
    if (n < 0) n = 0;
    ids = malloc((n ? n : 1) * sizeof(int));
    if (n) (*env)->GetIntArrayRegion(env, jids, 0, n, ids);
    engine_lock();
    if (type == 13 && name && *name) {
        plist *p = fav_find(name);
        if (!p) {
            FAV = realloc(FAV, (nFav + 1) * sizeof(plist));
            p = &FAV[nFav++];
            memset(p, 0, sizeof *p);
            p->name = sdup(name);
        } else if (mode != 1) p->n = 0;      /* mode 0: the list is made anew */
        r = 0;
        for (int i = 0; i < n; i++)          /* favourites keep order and hold each track once */
            if (find_track(ids[i]) >= 0 && !pl_has(p, ids[i])) { pl_add(p, ids[i]); r++; }
        db_save();
    } else if (type >= 14 && type <= 19) {
        plist *p = &TMP[type - 14];
        pl_set(p, name, NULL, 0);
        for (int i = 0; i < n; i++) if (find_track(ids[i]) >= 0) pl_add(p, ids[i]);
        r = p->n;
        db_save();
    }
    engine_unlock();
    free(ids);
    free(name);
    return r;
}

JNIEXPORT jint JNICALL JF(RemoveCustomPlayList)(JNIEnv *env, jobject thiz, jint type, jstring jname)
{
    char *name = cstr(env, jname);
    int r = -1;
    (void)thiz;
    engine_lock();
    if (type == 13) {
        plist *p = fav_find(name);
        if (p) {
            int i = (int)(p - FAV);
            pl_free(p);
            memmove(&FAV[i], &FAV[i + 1], (nFav - i - 1) * sizeof(plist));
            nFav--;
            r = 0;
        }
    } else if (type >= 14 && type <= 19) {   /* temp lists go by type, whatever the name */
        pl_free(&TMP[type - 14]);
        r = 0;
    }
    if (r == 0) db_save();
    engine_unlock();
    free(name);
    return r;
}

JNIEXPORT jint JNICALL JF(RemoveTrackFromFavoriteList)(JNIEnv *env, jobject thiz, jint pl, jstring jname, jint id, jint index)
{
    char *name = cstr(env, jname);
    plist *p;
    int r = -1;
    (void)thiz;
    engine_lock();
    p = pl == 13 || (pl >= 14 && pl <= 19) ? (plist *)list_get(pl, name) : NULL;
    if (p) {
        int at = index >= 0 && index < p->n && p->ids[index] == id ? index : -1;
        for (int i = 0; at < 0 && i < p->n; i++) if (p->ids[i] == id) at = i;
        if (at >= 0) {
            memmove(p->ids + at, p->ids + at + 1, (p->n - at - 1) * sizeof(int));
            p->n--;
            db_save();
            r = 0;
        }
    }
    engine_unlock();
    free(name);
    return r;
}

JNIEXPORT jobjectArray JNICALL JF(GetFavoriteCount)(JNIEnv *env, jobject thiz, jint category, jintArray out, jobjectArray unused)
{
    char **names;
    int n = 0;
    jobjectArray r;
    (void)thiz; (void)unused;
    engine_lock();
    names = malloc((nFav + 1) * sizeof(char *));
    if (category == 13) for (; n < nFav; n++) names[n] = sdup(FAV[n].name);
    engine_unlock();
    aset(env, out, 0, n);
    r = jstr_array(env, names, n);
    for (int i = 0; i < n; i++) free(names[i]);
    free(names);
    return r;
}

/* ------------------------------------------------------------------ JNI: bookmarks */

/* name "<positionMs>_<trackId>": Java reads the position with CTrackInfo.parseIdPrefix */
JNIEXPORT jint JNICALL JF(AddAudioBookmark)(JNIEnv *env, jobject thiz, jint id, jint pos)
{
    int r = 2;
    (void)env; (void)thiz;
    engine_lock();
    if (find_track(id) >= 0 && pos >= 0) {
        r = 0;
        for (int i = 0; i < nBM; i++) if (BM[i].track == id && BM[i].pos == pos) r = 1;
        if (r == 0) {
            char nm[32];
            snprintf(nm, sizeof nm, "%d_%d", pos, id);
            BM = realloc(BM, (nBM + 1) * sizeof(bmark));
            BM[nBM].track = id; BM[nBM].pos = pos; BM[nBM].name = sdup(nm);
            nBM++;
            db_save();
        }
    }
    engine_unlock();
    return r;
}

static int cmp_bm(const void *a, const void *b) { return (*(bmark *const *)a)->pos - (*(bmark *const *)b)->pos; }

JNIEXPORT jobjectArray JNICALL JF(GetAudioBookmarks)(JNIEnv *env, jobject thiz, jint id, jintArray out)
{
    bmark **sel;
    char **names;
    int n = 0;
    jobjectArray r;
    (void)thiz;
    engine_lock();
    sel = malloc((nBM + 1) * sizeof(bmark *));
    for (int i = 0; i < nBM; i++) if (BM[i].track == id) sel[n++] = &BM[i];
    qsort(sel, n, sizeof(bmark *), cmp_bm);
    names = malloc((n + 1) * sizeof(char *));
    for (int i = 0; i < n; i++) names[i] = sdup(sel[i]->name);
    engine_unlock();
    aset(env, out, 0, n);   /* the caller passes int[1] and reads the count */
    r = jstr_array(env, names, n);
    for (int i = 0; i < n; i++) free(names[i]);
    free(names);
    free(sel);
    return r;
}

JNIEXPORT void JNICALL JF(RemoveAudioBookmark)(JNIEnv *env, jobject thiz, jint id, jstring jname)
{
    char *name = cstr(env, jname);
    (void)thiz;
    if (!name) return;
    engine_lock();
    for (int i = 0; i < nBM; i++) {
        if (BM[i].track == id && !strcmp(BM[i].name, name)) {
            free(BM[i].name);
            memmove(&BM[i], &BM[i + 1], (nBM - i - 1) * sizeof(bmark));
            nBM--;
            db_save();
            break;
        }
    }
    engine_unlock();
    free(name);
}
