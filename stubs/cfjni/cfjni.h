/*
 * Stand-in for the native engine library "cfjni" (the native methods of
 * com.pellatia.utils.CCommandFramework). It is not the real decoder/DSP engine:
 * it keeps a small WAV media library on disk and plays WAV files to the
 * AudioTrack that Java hands over. Shared declarations of its two halves:
 * library.c (lifecycle, events, media library, lists, licence answers) and
 * playback.c (playback, effects state, spectrum, graphs).
 */
#ifndef CFJNI_H
#define CFJNI_H
#include <jni.h>
#include <stdint.h>

/* ---- engine-wide (library.c) ---- */
extern JavaVM *g_vm;
void engine_lock(void);            /* one recursive process-wide lock */
void engine_unlock(void);
int  engine_terminated(void);      /* 1 after Terminate until the next Init */
void engine_post_event(int type, int data);   /* queued for PollUpdates */
jobject engine_audio_holder(void); /* global ref of the CHolderAudioTrack from SetAudioTrack, or NULL */

/* WAV header reading (library.c) */
typedef struct {
    int format;          /* 1 = PCM, 3 = IEEE float */
    int channels;
    int sample_rate;
    int bits;
    long data_offset;    /* byte offset of the PCM data */
    long data_size;      /* bytes of PCM data */
    int duration_ms;
    char title[256], artist[256], album[256], genre[256];   /* RIFF LIST/INFO, "" if absent */
} wav_info;
int wav_read_info(const char *path, wav_info *out);   /* 0 = readable WAV */

/* media library (library.c) */
int lib_track_path(int track_id, char *buf, int n);  /* 0 ok */
int lib_track_duration_ms(int track_id);            /* <0 unknown */
int lib_active_count(void);                         /* tracks in the active playlist */
int lib_active_track(int index);                    /* id at index (base order) or -1 */
int lib_active_index(int track_id);                 /* index in the active playlist or -1 */
int lib_track_id_for_path(const char *path);        /* id or -1 */
int lib_active_current(void);        /* index given to the last SetActivePlayList (0 if out of range), -1 if the list is empty */
void lib_set_active_current(int index);  /* moves that index (system decoder mode's ChangeTrack) */
int lib_active_playlist_id(void);    /* playlist id of the active list (13: favourites, never reversed), -1 none */
int lib_sort_order(void);            /* 0 ascending, 1 descending (SetSortOrder) */

/* ---- playback (playback.c), used by library.c ---- */
int  play_current_track(void);     /* id of the current track, -1 none */
int  play_state(void);             /* 1 playing, 0 paused, -1 stopped */
int  play_elapsed_ms(void);
void play_on_terminate(void);      /* stop playing and leave AudioRun */

#endif
