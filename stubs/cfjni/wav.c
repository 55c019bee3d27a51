/*
 * Stand-in for the native engine library "cfjni", not the real engine: WAV header
 * reading for the stand-in's media library (library.c) and player (playback.c).
 * Reads the RIFF/WAVE "fmt " and "data" chunks and the LIST/INFO tags.
 */
#define _FILE_OFFSET_BITS 64
#include "cfjni.h"
#include <stdio.h>
#include <string.h>
#include <sys/types.h>

static unsigned rd16(const unsigned char *p) { return p[0] | (p[1] << 8); }
static unsigned rd32(const unsigned char *p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned)p[3] << 24); }

/* copies one INFO string: stops at NUL, drops trailing blanks */
static void info_copy(char *dst, const unsigned char *src, unsigned len)
{
    unsigned n = 0;
    while (n < len && n < 255 && src[n]) { dst[n] = (char)src[n]; n++; }
    while (n > 0 && (dst[n - 1] == ' ' || dst[n - 1] == '\r' || dst[n - 1] == '\n')) n--;
    dst[n] = 0;
}

static void read_info(FILE *f, off_t pos, unsigned size, wav_info *out)
{
    unsigned char buf[65536];
    unsigned n = size < sizeof buf ? size : sizeof buf, i = 0;
    if (fseeko(f, pos, SEEK_SET) != 0) return;
    n = (unsigned)fread(buf, 1, n, f);
    while (i + 8 <= n) {
        unsigned len = rd32(buf + i + 4);
        const unsigned char *id = buf + i, *s = buf + i + 8;
        if (len > n - i - 8) len = n - i - 8;
        if (!memcmp(id, "INAM", 4)) info_copy(out->title, s, len);
        else if (!memcmp(id, "IART", 4)) info_copy(out->artist, s, len);
        else if (!memcmp(id, "IPRD", 4)) info_copy(out->album, s, len);
        else if (!memcmp(id, "IGNR", 4)) info_copy(out->genre, s, len);
        i += 8 + len + (len & 1);
    }
}

int wav_read_info(const char *path, wav_info *out)
{
    unsigned char h[40];
    FILE *f;
    off_t pos = 12, fsize;
    int have_fmt = 0, have_data = 0;
    memset(out, 0, sizeof *out);
    if (!path || !(f = fopen(path, "rb"))) return -1;
    fseeko(f, 0, SEEK_END);
    fsize = ftello(f);
    fseeko(f, 0, SEEK_SET);
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) { fclose(f); return -1; }
    while (pos + 8 <= fsize) {
        unsigned size;
        if (fseeko(f, pos, SEEK_SET) != 0 || fread(h, 1, 8, f) != 8) break;
        size = rd32(h + 4);
        if (!memcmp(h, "fmt ", 4) && size >= 16) {
            unsigned n = size < sizeof h ? size : sizeof h;
            if (fread(h, 1, n, f) != n) break;
            out->format = (int)rd16(h);
            out->channels = (int)rd16(h + 2);
            out->sample_rate = (int)rd32(h + 4);
            out->bits = (int)rd16(h + 14);
            if (out->format == 0xFFFE && n >= 26) out->format = (int)rd16(h + 24);  /* WAVE_FORMAT_EXTENSIBLE */
            have_fmt = 1;
        } else if (!memcmp(h, "data", 4)) {
            out->data_offset = (long)(pos + 8);
            out->data_size = (long)size;
            if ((off_t)out->data_offset + out->data_size > fsize) out->data_size = (long)(fsize - out->data_offset);
            have_data = 1;
        } else if (!memcmp(h, "LIST", 4) && size >= 4) {
            if (fread(h, 1, 4, f) == 4 && !memcmp(h, "INFO", 4)) read_info(f, pos + 12, size - 4, out);
        }
        pos += 8 + (off_t)size + (size & 1);
    }
    fclose(f);
    if (!have_fmt || !have_data) return -1;
    if (out->format != 1 && out->format != 3) return -1;
    if (out->channels < 1 || out->channels > 8 || out->sample_rate < 1000 || out->sample_rate > 768000) return -1;
    if (out->format == 1 && out->bits != 8 && out->bits != 16 && out->bits != 24 && out->bits != 32) return -1;
    if (out->format == 3 && out->bits != 32 && out->bits != 64) return -1;
    {
        long long bps = (long long)out->sample_rate * out->channels * (out->bits / 8);
        out->duration_ms = (int)((long long)out->data_size * 1000 / bps);
    }
    return 0;
}
