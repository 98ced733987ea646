/* Plain stand-in for the native audio/MIDI engine libteltetro_engine.so: it prints each call and makes no sound. */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_teltetro_sing_NativeEnginePlugin_##name
#define E(h) ((Engine *)(intptr_t)(h))
#define MAX_PLAYERS 16
#define MAX_KEYS 16
#define MAX_MARKERS 64
#define NAME_LEN 64

typedef struct { int tick; char name[NAME_LEN]; } Marker;
typedef struct { int used; char id[NAME_LEN]; int count; Marker markers[MAX_MARKERS]; } Player;
typedef struct {
  int running, song_loaded, playing, pause_set, pause_tick, tick;
  double tempo;
  int key_count;
  char keys[MAX_KEYS][NAME_LEN];
  Player players[MAX_PLAYERS];
} Engine;

static volatile int speaker_connected = 0;

/* ---- output: one "engine: <method> <arguments>" line per call ---- */

typedef struct { char s[2048]; size_t n; } Line;

static void add(Line *l, const char *fmt, ...) {
  va_list ap;
  va_start(ap, fmt);
  int k = vsnprintf(l->s + l->n, sizeof l->s - l->n, fmt, ap);
  va_end(ap);
  if (k > 0) l->n = l->n + (size_t)k < sizeof l->s ? l->n + (size_t)k : sizeof l->s - 1;
}
static void add_quoted(JNIEnv *env, Line *l, jstring s) {
  const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
  if (!c) { add(l, "null"); return; }
  add(l, "\"%s\"", c);
  (*env)->ReleaseStringUTFChars(env, s, c);
}
/* Arrays print as [..]: int[] as [1,2], String[] as ["a","b"], byte[] as hex [90 3c 64]. */
static void add_array(JNIEnv *env, Line *l, char type, jarray a) {
  if (!a) { add(l, "null"); return; }
  jsize n = (*env)->GetArrayLength(env, a);
  add(l, "[");
  for (jsize i = 0; i < n; i++) {
    if (i) add(l, type == 'B' ? " " : ",");
    if (type == 'I') {
      jint v = 0;
      (*env)->GetIntArrayRegion(env, (jintArray)a, i, 1, &v);
      add(l, "%d", (int)v);
    } else if (type == 'B') {
      jbyte v = 0;
      (*env)->GetByteArrayRegion(env, (jbyteArray)a, i, 1, &v);
      add(l, "%02x", (unsigned char)v);
    } else {
      jstring s = (jstring)(*env)->GetObjectArrayElement(env, (jobjectArray)a, i);
      add_quoted(env, l, s);
      (*env)->DeleteLocalRef(env, s);
    }
  }
  add(l, "]");
}
/* Prints "engine: <method> name=value ...". spec lists "<type>:<name>" words, where type is
 * i (int), b (boolean), f (float or double), s (String), I (int[]), S (String[]) or B (byte[]). */
static void log_call(JNIEnv *env, const char *fn, const char *spec, ...) {
  static const char prefix[] = "Java_com_teltetro_sing_NativeEnginePlugin_";
  Line l = { "", 0 };
  va_list ap;
  add(&l, "engine: %s", strncmp(fn, prefix, sizeof prefix - 1) ? fn : fn + sizeof prefix - 1);
  va_start(ap, spec);
  for (const char *p = spec; p[0] && p[1] == ':'; ) {
    char type = p[0];
    size_t k = strcspn(p + 2, " ");
    add(&l, " %.*s=", (int)k, p + 2);
    p += 2 + k + (p[2 + k] == ' ');
    switch (type) {
      case 'i': add(&l, "%d", va_arg(ap, int)); break;
      case 'b': add(&l, "%s", va_arg(ap, int) ? "true" : "false"); break;   /* jboolean promotes to int */
      case 'f': add(&l, "%g", va_arg(ap, double)); break;                   /* jfloat promotes to double */
      case 's': add_quoted(env, &l, va_arg(ap, jstring)); break;
      default: add_array(env, &l, type, va_arg(ap, jarray)); break;
    }
  }
  va_end(ap);
  printf("%s\n", l.s);
  fflush(stdout);
}
#define LOG(...) log_call(env, __func__, __VA_ARGS__)

/* ---- small helpers ---- */

/* Copies a Java string into buf (truncated to n-1 bytes); 0 when the string is null. */
static int jcopy(JNIEnv *env, jstring s, char *buf, size_t n) {
  buf[0] = 0;
  const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
  if (!c) return 0;
  snprintf(buf, n, "%s", c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return 1;
}

static Player *find_player(Engine *e, const char *id) {
  for (int i = 0; i < MAX_PLAYERS; i++)
    if (e->players[i].used && strcmp(e->players[i].id, id) == 0) return &e->players[i];
  return NULL;
}
static int player_ok(JNIEnv *env, jlong h, jstring pid) {
  char id[NAME_LEN];
  return E(h) && jcopy(env, pid, id, sizeof id) && find_player(E(h), id) != NULL;
}

static FILE *jopen(JNIEnv *env, jstring path) {
  char p[4096];
  return jcopy(env, path, p, sizeof p) ? fopen(p, "rb") : NULL;
}
static int file_starts(JNIEnv *env, jstring path, const char *magic) {
  char head[4];
  FILE *f = jopen(env, path);
  if (!f) return 0;
  size_t n = fread(head, 1, 4, f);
  fclose(f);
  return n == 4 && memcmp(head, magic, 4) == 0;
}
static unsigned char *read_file(JNIEnv *env, jstring path, size_t *len) {
  FILE *f = jopen(env, path);
  if (!f) return NULL;
  unsigned char *buf = NULL;
  long size = fseek(f, 0, SEEK_END) == 0 ? ftell(f) : -1;
  if (size >= 0 && fseek(f, 0, SEEK_SET) == 0 && (buf = malloc((size_t)size + 1)) != NULL)
    *len = fread(buf, 1, (size_t)size, f);
  fclose(f);
  return buf;
}

static long now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (long)ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Calls a void instance method on the plugin; a missing method leaves its exception pending. */
static void call_void(JNIEnv *env, jobject self, const char *name, const char *sig, ...) {
  jclass c = (*env)->GetObjectClass(env, self);
  jmethodID m = (*env)->GetMethodID(env, c, name, sig);
  (*env)->DeleteLocalRef(env, c);
  if (!m) return;
  va_list ap;
  va_start(ap, sig); (*env)->CallVoidMethodV(env, self, m, ap); va_end(ap);
}

/* ---- standard MIDI file parsing: only marker meta events (FF 06) are kept ---- */

static size_t be32(const unsigned char *p) {
  return (size_t)p[0] << 24 | (size_t)p[1] << 16 | (size_t)p[2] << 8 | p[3];
}
static int varlen(const unsigned char *p, size_t n, size_t *i, unsigned long *out) {
  unsigned long v = 0;
  for (int k = 0; k < 4 && *i < n; k++) {
    unsigned char b = p[(*i)++];
    v = v << 7 | (b & 0x7F);
    if (!(b & 0x80)) { *out = v; return 1; }
  }
  return 0;
}
/* Markers stay sorted by tick (stable across tracks); non-printable bytes become '?'. */
static void add_marker(Player *pl, long tick, const unsigned char *text, unsigned long len) {
  if (pl->count >= MAX_MARKERS) return;
  int at = pl->count;
  while (at > 0 && pl->markers[at - 1].tick > tick) at--;
  memmove(&pl->markers[at + 1], &pl->markers[at], (size_t)(pl->count - at) * sizeof(Marker));
  Marker *m = &pl->markers[at];
  size_t k = len < NAME_LEN - 1 ? len : NAME_LEN - 1;
  for (size_t j = 0; j < k; j++) m->name[j] = text[j] >= 0x20 && text[j] < 0x7F ? (char)text[j] : '?';
  m->name[k] = 0;
  m->tick = (int)tick;
  pl->count++;
}
static void parse_track(const unsigned char *p, size_t n, Player *pl) {
  size_t i = 0;
  long tick = 0;
  int status = 0;
  unsigned long delta, len;
  while (i < n && varlen(p, n, &i, &delta)) {
    tick += (long)delta;
    if (i >= n) break;
    int b = p[i];
    if (b == 0xFF || b == 0xF0 || b == 0xF7) {          /* meta: FF type len data; sysex: F0/F7 len data */
      int type = -1;
      if (b == 0xFF && i + 1 >= n) break;
      if (b == 0xFF) type = p[++i];
      i++;
      if (!varlen(p, n, &i, &len) || len > n - i) break;
      if (type == 0x06) add_marker(pl, tick, p + i, len);
      i += len;
    } else {                                              /* channel message, maybe running status */
      if (b & 0x80) { status = b; i++; }
      else if (!status) break;
      int hi = status & 0xF0;
      size_t need = (hi == 0xC0 || hi == 0xD0) ? 1 : 2;
      if (need > n - i) break;
      i += need;
    }
  }
}
/* True when the data starts with MThd; then walks the MTrk chunks after the header chunk. */
static int parse_midi(const unsigned char *p, size_t n, Player *pl) {
  if (n < 4 || memcmp(p, "MThd", 4) != 0) return 0;
  if (n < 8) return 1;
  size_t i = 8 + be32(p + 4);
  while (i + 8 <= n) {
    size_t len = be32(p + i + 4), avail = n - i - 8;
    if (len > avail) len = avail;
    if (memcmp(p + i, "MTrk", 4) == 0) parse_track(p + i + 8, len, pl);
    i += 8 + len;
  }
  return 1;
}

/* ---- lifecycle ---- */

FN(jlong, nativeCreateEngine)(JNIEnv *env, jobject self, jint rate, jint channels, jint frames) {
  LOG("i:sampleRate i:channels i:bufferSizeFrames", rate, channels, frames);
  if (rate <= 0 || channels <= 0 || frames <= 0) return 0;
  Engine *e = calloc(1, sizeof *e);
  if (e) e->tempo = 120.0;
  return (jlong)(intptr_t)e;
}
FN(jboolean, nativeInitEngine)(JNIEnv *env, jobject self, jlong h) { LOG(""); return E(h) != NULL; }
FN(void, nativeDestroy)(JNIEnv *env, jobject self, jlong h) { LOG(""); free(E(h)); }
FN(jboolean, nativeStart)(JNIEnv *env, jobject self, jlong h) {
  LOG("");
  if (E(h)) E(h)->running = 1;
  return E(h) != NULL;
}
FN(void, nativeStop)(JNIEnv *env, jobject self, jlong h) { LOG(""); if (E(h)) E(h)->running = 0; }

/* ---- notes and mixer: print only (the tempo is kept for transport events) ---- */

FN(void, nativeNoteOn)(JNIEnv *env, jobject self, jlong h, jint ch, jint note, jint vel) {
  LOG("i:channel i:note i:velocity", ch, note, vel);
}
FN(void, nativeNoteOff)(JNIEnv *env, jobject self, jlong h, jint ch, jint note) { LOG("i:channel i:note", ch, note); }
FN(void, nativeAllNoteOff)(JNIEnv *env, jobject self, jlong h, jint ch) { LOG("i:channel", ch); }
FN(void, nativeAllSoundOff)(JNIEnv *env, jobject self, jlong h, jint ch) { LOG("i:channel", ch); }
FN(void, nativeSetSpeakerConnected)(JNIEnv *env, jobject self, jboolean on) {
  LOG("b:connected", on);
  speaker_connected = on ? 1 : 0;
}
FN(void, nativeSetTranspose)(JNIEnv *env, jobject self, jlong h, jint semi) { LOG("i:semitones", semi); }
FN(void, nativeSetLocalSynthEnabled)(JNIEnv *env, jobject self, jlong h, jboolean on) { LOG("b:enabled", on); }
FN(void, nativeSetVolume)(JNIEnv *env, jobject self, jlong h, jfloat v) { LOG("f:volume", v); }
FN(void, nativeSetChannelVolume)(JNIEnv *env, jobject self, jlong h, jint ch, jfloat v) {
  LOG("i:channel f:volume", ch, v);
}
FN(void, nativeSetReverbMix)(JNIEnv *env, jobject self, jlong h, jfloat mix) { LOG("f:mix", mix); }
FN(void, nativeSetOutputGain)(JNIEnv *env, jobject self, jlong h, jfloat db) { LOG("f:gainDb", db); }
FN(void, nativeSetTempo)(JNIEnv *env, jobject self, jlong h, jdouble bpm) {
  LOG("f:bpm", bpm);
  if (E(h)) E(h)->tempo = bpm;
}
FN(void, nativeStopHardwareTriggeredPlayback)(JNIEnv *env, jobject self, jlong h) { LOG(""); }

/* ---- SoundFonts ---- */

static int find_key(Engine *e, const char *key) {
  for (int i = 0; i < e->key_count; i++) if (strcmp(e->keys[i], key) == 0) return i;
  return -1;
}
FN(jboolean, nativeLoadSoundFont)(JNIEnv *env, jobject self, jlong h, jstring path, jstring key) {
  LOG("s:path s:key", path, key);
  Engine *e = E(h);
  char k[NAME_LEN];
  if (!e || !jcopy(env, key, k, sizeof k) || !file_starts(env, path, "RIFF")) return JNI_FALSE;
  if (find_key(e, k) >= 0) return JNI_TRUE;
  if (e->key_count >= MAX_KEYS) return JNI_FALSE;
  strcpy(e->keys[e->key_count++], k);
  return JNI_TRUE;
}
FN(jboolean, nativeSetSoundFontChannel)(JNIEnv *env, jobject self, jlong h, jint ch, jstring key) {
  LOG("i:channel s:key", ch, key);
  char k[NAME_LEN];
  return E(h) && ch >= 0 && ch <= 15 && jcopy(env, key, k, sizeof k) && find_key(E(h), k) >= 0;
}

/* ---- MIDI patterns: every per-player call is true only for a loaded player id ---- */

FN(jboolean, nativeLoadMidiPattern)(JNIEnv *env, jobject self, jlong h, jstring pid, jstring path,
    jdouble tempo, jint tpb, jintArray src, jintArray dst) {
  LOG("s:playerId s:path f:tempo i:ticksPerBeat I:sourceChannels I:targetChannels",
      pid, path, tempo, tpb, src, dst);
  Engine *e = E(h);
  char id[NAME_LEN];
  if (!e || !jcopy(env, pid, id, sizeof id)) return JNI_FALSE;
  Player *slot = find_player(e, id);                      /* loading the same id again replaces it */
  for (int i = 0; i < MAX_PLAYERS && !slot; i++) if (!e->players[i].used) slot = &e->players[i];
  if (!slot) return JNI_FALSE;
  Player tmp;
  size_t n = 0;
  memset(&tmp, 0, sizeof tmp);
  unsigned char *buf = read_file(env, path, &n);
  int ok = buf && parse_midi(buf, n, &tmp);
  free(buf);
  if (!ok) return JNI_FALSE;
  tmp.used = 1;
  strcpy(tmp.id, id);
  *slot = tmp;
  return JNI_TRUE;
}
FN(jboolean, nativeStartMidiPattern)(JNIEnv *env, jobject self, jlong h, jstring pid, jboolean loop, jint tick) {
  LOG("s:playerId b:loop i:startTick", pid, loop, tick); return player_ok(env, h, pid);
}
FN(jboolean, nativeStopMidiPattern)(JNIEnv *env, jobject self, jlong h, jstring pid) {
  LOG("s:playerId", pid); return player_ok(env, h, pid);
}
FN(jboolean, nativeSetMidiPatternTranspose)(JNIEnv *env, jobject self, jlong h, jstring pid, jint semi) {
  LOG("s:playerId i:semitones", pid, semi); return player_ok(env, h, pid);
}
FN(jboolean, nativeSetMidiPatternTrackMute)(JNIEnv *env, jobject self, jlong h, jstring pid, jstring track,
    jboolean muted) {
  LOG("s:playerId s:trackName b:muted", pid, track, muted); return player_ok(env, h, pid);
}
FN(jboolean, nativeSetMidiPatternActiveTracks)(JNIEnv *env, jobject self, jlong h, jstring pid, jobjectArray names) {
  LOG("s:playerId S:trackNames", pid, names); return player_ok(env, h, pid);
}
FN(jboolean, nativePlayMidiPatternOneShot)(JNIEnv *env, jobject self, jlong h, jstring pid, jobjectArray f,
    jobjectArray s, jboolean resume) {
  LOG("s:playerId S:fTrackNames S:sTrackNames b:resume", pid, f, s, resume); return player_ok(env, h, pid);
}
FN(jboolean, nativeSeekMidiPattern)(JNIEnv *env, jobject self, jlong h, jstring pid, jint tick) {
  LOG("s:playerId i:tick", pid, tick); return tick >= 0 && player_ok(env, h, pid);
}

/* ---- chord playback ---- */

/* True for a loaded player; while the speaker is connected it also forwards one note-on to Java. */
static jboolean chord(JNIEnv *env, jobject self, jlong h, jstring pid, jint idx, jint vel, jint out) {
  if (!player_ok(env, h, pid)) return JNI_FALSE;
  if (!speaker_connected) return JNI_TRUE;
  int channel = out == -1 ? 0 : out;
  jbyte msg[3] = { (jbyte)(0x90 | (channel & 0x0F)), (jbyte)((60 + idx) & 0x7F), (jbyte)(vel & 0x7F) };
  jbyteArray a = (*env)->NewByteArray(env, 3);
  if (!a) return JNI_TRUE;
  (*env)->SetByteArrayRegion(env, a, 0, 3, msg);
  call_void(env, self, "sendPlaybackMidi", "([B)V", a);
  (*env)->DeleteLocalRef(env, a);
  return JNI_TRUE;
}
FN(jboolean, nativePlayChordPattern)(JNIEnv *env, jobject self, jlong h, jstring pid, jint idx, jstring tail,
    jstring section, jboolean full, jint halfBar, jint tone, jint vel, jint out) {
  LOG("s:chordPlayerId i:chordIdx s:chordTail s:section b:fullMeasure i:halfBarTicks i:tone i:velocity"
      " i:outputChannel", pid, idx, tail, section, full, halfBar, tone, vel, out);
  return chord(env, self, h, pid, idx, vel, out);
}
FN(jboolean, nativePlayChordPatternForBeats)(JNIEnv *env, jobject self, jlong h, jstring pid, jint idx, jstring tail,
    jboolean split, jint beats, jint startBeat, jint firstBeats, jint tpb, jint tone, jint vel, jint out) {
  LOG("s:chordPlayerId i:chordIdx s:chordTail b:splitSections i:beats i:startBeat i:firstSectionBeats"
      " i:ticksPerBeat i:tone i:velocity i:outputChannel",
      pid, idx, tail, split, beats, startBeat, firstBeats, tpb, tone, vel, out);
  return chord(env, self, h, pid, idx, vel, out);
}

/* ---- markers: a Map[] holding one HashMap {tick: Integer, name: String} per marker ---- */

/* map.put(k, v); 0 when it threw. */
static int map_put(JNIEnv *env, jobject map, jmethodID put, jobject k, jobject v) {
  jobject old = (*env)->CallObjectMethod(env, map, put, k, v);
  if ((*env)->ExceptionCheck(env)) return 0;
  (*env)->DeleteLocalRef(env, old);
  return 1;
}
static jobjectArray markers(JNIEnv *env, jlong h, const char *id) {
  jclass mapc = (*env)->FindClass(env, "java/util/Map");
  jclass hm = (*env)->FindClass(env, "java/util/HashMap");
  jclass ic = (*env)->FindClass(env, "java/lang/Integer");
  if (!mapc || !hm || !ic) return NULL;
  jmethodID init = (*env)->GetMethodID(env, hm, "<init>", "()V");
  jmethodID put = (*env)->GetMethodID(env, hm, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
  jmethodID valueOf = (*env)->GetStaticMethodID(env, ic, "valueOf", "(I)Ljava/lang/Integer;");
  if (!init || !put || !valueOf) return NULL;
  Player *pl = E(h) ? find_player(E(h), id) : NULL;
  int n = pl ? pl->count : 0;
  jobjectArray arr = (*env)->NewObjectArray(env, n, mapc, NULL);
  jstring ktick = (*env)->NewStringUTF(env, "tick"), kname = (*env)->NewStringUTF(env, "name");
  for (int i = 0; arr && i < n; i++) {
    jobject m = (*env)->NewObject(env, hm, init);
    jobject t = m ? (*env)->CallStaticObjectMethod(env, ic, valueOf, (jint)pl->markers[i].tick) : NULL;
    if (!t || (*env)->ExceptionCheck(env)) return NULL;
    jstring name = (*env)->NewStringUTF(env, pl->markers[i].name);
    if (!name || !map_put(env, m, put, ktick, t) || !map_put(env, m, put, kname, name)) return NULL;
    (*env)->SetObjectArrayElement(env, arr, i, m);
    (*env)->DeleteLocalRef(env, m), (*env)->DeleteLocalRef(env, t), (*env)->DeleteLocalRef(env, name);
  }
  return arr;
}
FN(jobjectArray, nativeGetChordMarkers)(JNIEnv *env, jobject self, jlong h) { LOG(""); return markers(env, h, "chord"); }
FN(jobjectArray, nativeGetDrumMarkers)(JNIEnv *env, jobject self, jlong h) { LOG(""); return markers(env, h, "drum"); }

/* ---- song and transport ---- */

FN(jboolean, nativeLoadSong)(JNIEnv *env, jobject self, jlong h, jstring path, jdouble tempo, jint tpb) {
  LOG("s:path f:tempo i:ticksPerBeat", path, tempo, tpb);
  Engine *e = E(h);
  if (!e || !file_starts(env, path, "MThd")) return JNI_FALSE;
  e->song_loaded = 1;
  e->playing = e->pause_set = e->tick = 0;
  e->tempo = tempo;
  return JNI_TRUE;
}
/* When ok: sets playing and reports onNativeEvent("transport", what, tick, 0, tempo). */
static jboolean transport(JNIEnv *env, jobject self, Engine *e, int ok, int playing, const char *what) {
  if (!ok) return JNI_FALSE;
  e->playing = playing;
  jstring ev = (*env)->NewStringUTF(env, "transport"), msg = (*env)->NewStringUTF(env, what);
  if (ev && msg)
    call_void(env, self, "onNativeEvent", "(Ljava/lang/String;Ljava/lang/String;IID)V", ev, msg,
              (jint)e->tick, (jint)0, (jdouble)e->tempo);
  (*env)->DeleteLocalRef(env, ev), (*env)->DeleteLocalRef(env, msg);
  return JNI_TRUE;
}
FN(jboolean, nativeSchedulerPlay)(JNIEnv *env, jobject self, jlong h) {
  LOG(""); return transport(env, self, E(h), E(h) && E(h)->song_loaded, 1, "playing");
}
FN(jboolean, nativeSchedulerPause)(JNIEnv *env, jobject self, jlong h) {
  LOG(""); return transport(env, self, E(h), E(h) && E(h)->playing, 0, "paused");
}
FN(jboolean, nativeSchedulerStop)(JNIEnv *env, jobject self, jlong h) {
  LOG(""); return transport(env, self, E(h), E(h) && E(h)->song_loaded, 0, "stopped");
}
FN(jboolean, nativePauseAtTick)(JNIEnv *env, jobject self, jlong h, jint tick) {
  LOG("i:tick", tick);
  if (!E(h) || !E(h)->song_loaded || tick < 0) return JNI_FALSE;
  E(h)->pause_set = 1, E(h)->pause_tick = tick;
  return JNI_TRUE;
}
FN(jboolean, nativeCancelPauseAtTick)(JNIEnv *env, jobject self, jlong h) {
  LOG("");
  if (!E(h) || !E(h)->pause_set) return JNI_FALSE;
  E(h)->pause_set = 0;
  return JNI_TRUE;
}
FN(void, nativeSeekToTick)(JNIEnv *env, jobject self, jlong h, jint tick) {
  LOG("i:tick", tick);
  if (E(h) && tick >= 0) E(h)->tick = tick;
}

/* ---- incoming MIDI: every note-on with velocity > 0 becomes onChordTrigger ---- */

static void dispatch(JNIEnv *env, jobject self, jbyteArray data, int source) {
  jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
  unsigned char *b = malloc((size_t)n + 1);
  if (!b) return;
  if (n) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
  int status = 0, need = 0, got = 0, sysex = 0, d[2] = { 0, 0 };
  for (jsize i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
    int x = b[i];
    if (x >= 0xF8) continue;                              /* realtime bytes may appear anywhere */
    if (x & 0x80) {                                       /* any status byte ends a SysEx */
      sysex = x == 0xF0;
      status = x < 0xF0 ? x : 0;                          /* system common data bytes are skipped */
      need = (x & 0xE0) == 0xC0 ? 1 : 2;
      got = 0;
      continue;
    }
    if (sysex || !status) continue;
    d[got++] = x;
    if (got < need) continue;
    got = 0;                                              /* running status: the status stays */
    if ((status & 0xF0) == 0x90 && d[1] > 0)
      call_void(env, self, "onChordTrigger", "(IIIIIJ)V", (jint)source, (jint)d[0], (jint)d[0], (jint)d[1],
                (jint)0, (jlong)now_ms());
  }
  free(b);
}
FN(void, nativeDispatchRawMidi)(JNIEnv *env, jobject self, jlong h, jbyteArray data) {
  LOG("B:data", data);
  dispatch(env, self, data, 0);
}
FN(void, nativeDispatchBleMidi)(JNIEnv *env, jobject self, jlong h, jbyteArray data) {
  LOG("B:data", data);
  dispatch(env, self, data, 1);
}
