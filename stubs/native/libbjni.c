/*
 * Stand-in for the terminal's device driver libbjni.so behind slam.syd.bjni.BjniMethod.
 * One contactless card (type A, UID 0A1B2C3D) is in the field: an M1 1K card whose sector
 * trailers hold key A and key B (FFFFFFFFFFFF at first) and which answers APDUs (SELECT,
 * GET CHALLENGE; others: 6D00). PSAM slots 0-3 hold a 16-byte key (zeros at first). GPIO,
 * buzzer and audio report on stdout; the scan gun and the serial port echo what is sent.
 * All state is kept in memory. Returns: 0 or a length when done, -1 bad argument,
 * -2 no card or no data, -3 key refused or not authenticated, -4 device off.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EARG -1
#define ENODATA -2
#define EKEY -3
#define EOFF -4
#define report(fmt, ...) (printf("bjni: " fmt "\n", __VA_ARGS__), fflush(stdout))
#define J(name) JNIEXPORT jint JNICALL Java_slam_syd_bjni_BjniMethod_##name

static const unsigned char UID[4] = { 0x0A, 0x1B, 0x2C, 0x3D };
static unsigned char m1[64][16], written[64];
static int card_active, auth_sector = -1;
static unsigned char psam[4][24];
static int psam_len[4] = { 16, 16, 16, 16 };
static unsigned char gpio[256];
static int audio_ready, gun_on;
typedef struct { unsigned char b[1024]; int n; } fifo;
static fifo gun, com;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	int s;
	memcpy(m1[0], UID, 4);
	m1[0][4] = UID[0] ^ UID[1] ^ UID[2] ^ UID[3];
	written[0] = 1;
	for (s = 3; s < 64; s += 4) {
		memset(m1[s], 0xFF, 16);
		memcpy(m1[s] + 6, "\xFF\x07\x80\x69", 4);
		written[s] = 1;
	}
	return JNI_VERSION_1_6;
}

static int get(JNIEnv *env, jbyteArray a, unsigned char *buf, int n) {
	if (!a || n < 0 || (*env)->GetArrayLength(env, a) < n) return EARG;
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)buf);
	return n;
}

static int put(JNIEnv *env, jbyteArray a, const unsigned char *buf, int n) {
	if (!a || (*env)->GetArrayLength(env, a) < n) return EARG;
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)buf);
	return n;
}

static int put_short(JNIEnv *env, jshortArray a, jshort v) {
	if (!a || (*env)->GetArrayLength(env, a) < 1) return EARG;
	(*env)->SetShortArrayRegion(env, a, 0, 1, &v);
	return 0;
}

static int put_int(JNIEnv *env, jintArray a, jint v) {
	if (!a || (*env)->GetArrayLength(env, a) < 1) return EARG;
	(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
	return 0;
}

J(Mini_1cap_1version_1get)(JNIEnv *env, jclass c, jbyteArray version) {
	static const char text[] = "bjni stand-in 1.0";
	return put(env, version, (const unsigned char *)text, sizeof text) < 0 ? EARG : 0;
}

J(Mini_1get_1ProVer)(JNIEnv *env, jclass c, jintArray ver) {
	return put_int(env, ver, 0x0100);
}

/* contactless card */

J(Mini_1rfid_1card_1is_1find)(JNIEnv *env, jobject self, jint delay_ms) {
	card_active = 1;
	return 0;
}

/* 0 when the card with this UID has left (halted or field closed), 1 while it is there */
J(Mini_1rfid_1card_1is_1remove)(JNIEnv *env, jclass c, jbyteArray uid) {
	unsigned char u[4];
	if (get(env, uid, u, 4) < 0) return EARG;
	return card_active && !memcmp(u, UID, 4);
}

J(Mini_1rfid_1search)(JNIEnv *env, jclass c, jbyte mode, jint timeout, jbyteArray atr, jbyteArray type) {
	if (put(env, atr, UID, 4) < 0 || put(env, type, (const unsigned char *)"A", 1) < 0) return EARG;
	card_active = 1;
	auth_sector = -1;
	return 4;
}

J(Mini_1rfid_1search_1exit)(JNIEnv *env, jclass c) {
	return 0;
}

J(Mini_1rfid_1send_1apdu)(JNIEnv *env, jclass c, jbyteArray cmd, jshort len, jbyteArray resp, jshortArray resp_len) {
	unsigned char in[261], out[258];
	int n = 0, le, sw = 0x9000;
	if (!card_active) return ENODATA;
	if (len < 4 || len > (int)sizeof in || get(env, cmd, in, len) < 0) return EARG;
	if (in[1] == 0x84)
		for (le = len > 4 && in[4] ? in[4] : 8; n < le; n++) out[n] = (unsigned char)rand();
	else if (in[1] != 0xA4)
		sw = 0x6D00;
	out[n++] = sw >> 8;
	out[n++] = sw & 0xFF;
	if (put(env, resp, out, n) < 0) return EARG;
	return put_short(env, resp_len, n);
}

J(Mini_1rfid_1halt)(JNIEnv *env, jclass c) {
	if (!card_active) return ENODATA;
	card_active = 0;
	auth_sector = -1;
	return 0;
}

J(Mini_1rfid_1close)(JNIEnv *env, jclass c) {
	card_active = 0;
	auth_sector = -1;
	return 0;
}

/* M1 blocks and e-wallet */

static int auth(int sector, int key_b, const unsigned char *key) {
	if (!card_active) return ENODATA;
	auth_sector = memcmp(key, m1[sector * 4 + 3] + (key_b ? 10 : 0), 6) ? -1 : sector;
	return auth_sector < 0 ? EKEY : 0;
}

J(Mini_1rfid_1m1card_1pswd_1verify)(JNIEnv *env, jclass c, jbyte sector, jbyte type, jbyteArray pswd, jbyteArray uid) {
	unsigned char k[6], u[4];
	int s = (unsigned char)sector;
	if (s >= 16 || get(env, pswd, k, 6) < 0 || get(env, uid, u, 4) < 0) return EARG;
	if (memcmp(u, UID, 4)) return ENODATA;
	/* key type 0 / 0x60 is key A, 1 / 0x61 key B */
	return auth(s, type & 1, k);
}

/* pswd, when given, authenticates the block's sector with it as key A first */
J(Mini_1rfid_1m1card_1read)(JNIEnv *env, jclass c, jbyte block, jbyteArray pswd, jbyteArray data) {
	unsigned char k[6];
	int b = (unsigned char)block, r;
	if (b >= 64) return EARG;
	if (pswd) {
		if (get(env, pswd, k, 6) < 0) return EARG;
		if ((r = auth(b / 4, 0, k))) return r;
	} else if (!card_active || auth_sector != b / 4) {
		return EKEY;
	}
	if (!written[b]) return ENODATA;
	return put(env, data, m1[b], 16) < 0 ? EARG : 0;
}

/* block 0 is the maker's and cannot be written; value blocks are no sector trailers */
static int writable(int b, int value) {
	if (b <= 0 || b >= 64 || (value && b % 4 == 3)) return EARG;
	return card_active && auth_sector == b / 4 ? 0 : EKEY;
}

J(Mini_1rfid_1m1card_1write)(JNIEnv *env, jclass c, jbyte block, jbyteArray data) {
	int b = (unsigned char)block, r = writable(b, 0);
	if (r) return r;
	if (get(env, data, m1[b], 16) < 0) return EARG;
	written[b] = 1;
	return 0;
}

/* value block: value, ~value, value (little endian), then address, ~address, address, ~address */
static void set_value(int b, unsigned int v) {
	int i;
	for (i = 0; i < 4; i++) {
		m1[b][i] = m1[b][i + 8] = (unsigned char)(v >> (8 * i));
		m1[b][i + 4] = (unsigned char)~m1[b][i];
	}
	m1[b][12] = m1[b][14] = (unsigned char)b;
	m1[b][13] = m1[b][15] = (unsigned char)~b;
	written[b] = 1;
}

static int get_value(int b, int *v) {
	int i, r = writable(b, 1);
	if (r) return r;
	if (!written[b]) return ENODATA;
	for (i = 0; i < 4; i++)
		if (m1[b][i] != m1[b][i + 8] || m1[b][i + 4] != (unsigned char)~m1[b][i]) return EARG;
	*v = (int)(m1[b][0] | m1[b][1] << 8 | m1[b][2] << 16 | (unsigned int)m1[b][3] << 24);
	return 0;
}

J(Mini_1rfid_1ewallet_1init)(JNIEnv *env, jclass c, jbyte block, jint value) {
	int b = (unsigned char)block, r = writable(b, 1);
	if (r) return r;
	if (value < 0) return EARG;
	set_value(b, value);
	return 0;
}

J(Mini_1rfid_1ewallet_1read)(JNIEnv *env, jclass c, jbyte block, jintArray value) {
	int v, r = get_value((unsigned char)block, &v);
	return r ? r : put_int(env, value, v);
}

/* mode 0 charges the amount in value[0], mode 1 deducts it; value[0] comes back as the balance */
J(Mini_1rfid_1ewallet_1charge)(JNIEnv *env, jclass c, jbyte mode, jbyte block, jintArray value) {
	int v, amount, r = get_value((unsigned char)block, &v);
	if (r) return r;
	if (!value || (*env)->GetArrayLength(env, value) < 1 || (mode != 0 && mode != 1)) return EARG;
	(*env)->GetIntArrayRegion(env, value, 0, 1, &amount);
	if (amount < 0 || (mode ? v < amount : v > 0x7FFFFFFF - amount)) return EARG;
	v += mode ? -amount : amount;
	set_value((unsigned char)block, v);
	return put_int(env, value, v);
}

/* PSAM */

J(Mini_1psam_1change_1deskey)(JNIEnv *env, jclass c, jbyte type, jbyteArray new_key, jbyte new_len, jbyte slot, jbyteArray master) {
	unsigned char nk[24], mk[24];
	int s = (unsigned char)slot, n = (unsigned char)new_len;
	if (s >= 4 || (n != 8 && n != 16 && n != 24) || get(env, new_key, nk, n) < 0
			|| get(env, master, mk, psam_len[s]) < 0) return EARG;
	if (memcmp(mk, psam[s], psam_len[s])) return EKEY;
	memcpy(psam[s], nk, n);
	psam_len[s] = n;
	report("psam slot %d: new key (type %d, %d bytes)", s, type, n);
	return 0;
}

/* message: type (2 bytes), flag, length, data xor key and iv, xor check byte */

static int crypt(JNIEnv *env, unsigned char *d, int n, jbyteArray key, int key_len, jbyteArray iv) {
	unsigned char k[256], v[256];
	int kn = key ? (*env)->GetArrayLength(env, key) : 0, vn = iv ? (*env)->GetArrayLength(env, iv) : 0, i;
	if (kn > key_len) kn = key_len;
	if (kn > 256 || vn > 256) return EARG;
	get(env, key, k, kn);
	get(env, iv, v, vn);
	for (i = 0; i < n; i++) d[i] ^= (kn > 0 ? k[i % kn] : 0) ^ (vn > 0 ? v[i % vn] : 0);
	return 0;
}

static unsigned char check(const unsigned char *d, int n) {
	unsigned char x = 0;
	while (n--) x ^= *d++;
	return x;
}

J(Mini_1pack_1msg)(JNIEnv *env, jclass c, jshort type, jbyte flag, jbyteArray src, jbyte src_len, jbyteArray out, jbyteArray key, jshort key_len, jbyteArray iv, jshortArray out_len) {
	unsigned char m[260];
	int n = (unsigned char)src_len;
	if (get(env, src, m + 4, n) < 0 || crypt(env, m + 4, n, key, key_len, iv)) return EARG;
	m[0] = (unsigned short)type >> 8;
	m[1] = type & 0xFF;
	m[2] = flag;
	m[3] = n;
	m[n + 4] = check(m, n + 4);
	if (put(env, out, m, n + 5) < 0) return EARG;
	return put_short(env, out_len, n + 5);
}

J(Mini_1unpack_1msg)(JNIEnv *env, jclass c, jshort type, jbyte flag, jbyteArray src, jbyte src_len, jbyteArray out, jbyteArray key, jshort key_len, jbyteArray iv, jshortArray out_len) {
	unsigned char m[255];
	int n = (unsigned char)src_len - 5;
	if (n < 0 || get(env, src, m, n + 5) < 0) return EARG;
	if (m[0] != (unsigned short)type >> 8 || m[1] != (type & 0xFF) || m[2] != (unsigned char)flag
			|| m[3] != n || m[n + 4] != check(m, n + 4)) return EARG;
	if (crypt(env, m + 4, n, key, key_len, iv) || put(env, out, m + 4, n) < 0) return EARG;
	return put_short(env, out_len, n);
}

/* GPIO, buzzer, audio */

J(Mini_1gpiod_1switch)(JNIEnv *env, jclass c, jbyte pin, jbyte on) {
	unsigned char p = (unsigned char)pin;
	report("gpio %d %s (was %s)", p, on ? "on" : "off", gpio[p] ? "on" : "off");
	gpio[p] = on != 0;
	return 0;
}

J(Mini_1buzzer_1switch)(JNIEnv *env, jclass c, jbyte sw, jbyte on_time, jbyte off_time) {
	report("buzzer %s (on time %d, off time %d)", sw ? "on" : "off", (unsigned char)on_time, (unsigned char)off_time);
	return 0;
}

J(Mini_1audio_1init)(JNIEnv *env, jclass c) {
	audio_ready = 1;
	return 0;
}

J(Mini_1audio_1switch)(JNIEnv *env, jclass c, jbyte on) {
	if (!audio_ready) return EOFF;
	report("audio %s", on ? "on" : "off");
	return 0;
}

J(Mini_1audio_1deinit)(JNIEnv *env, jclass c) {
	if (!audio_ready) return EOFF;
	audio_ready = 0;
	return 0;
}

/* scan gun and serial port: what is sent comes back */

static int push(JNIEnv *env, fifo *f, jbyteArray a, int n) {
	if (n < 0 || n > (int)sizeof f->b - f->n || get(env, a, f->b + f->n, n) < 0) return EARG;
	f->n += n;
	return 0;
}

static int pull(JNIEnv *env, fifo *f, jbyteArray a) {
	int n;
	if (!a) return EARG;
	n = (*env)->GetArrayLength(env, a);
	if (n > f->n) n = f->n;
	put(env, a, f->b, n);
	f->n -= n;
	memmove(f->b, f->b + n, f->n);
	return n;
}

J(Mini_1scangun_1control)(JNIEnv *env, jclass c, jbyte on) {
	gun_on = on != 0;
	report("scan gun %s", gun_on ? "on" : "off");
	return 0;
}

J(Mini_1scangun_1clear_1buffer)(JNIEnv *env, jclass c) {
	gun.n = 0;
	return 0;
}

J(Mini_1scangun_1send)(JNIEnv *env, jclass c, jbyteArray data, jshort len) {
	return gun_on ? push(env, &gun, data, len) : EOFF;
}

J(Mini_1scangun_1recv)(JNIEnv *env, jclass c, jbyteArray data) {
	return gun_on ? pull(env, &gun, data) : EOFF;
}

J(Mini_1scangun_1snd_1and_1rcv)(JNIEnv *env, jobject self, jbyteArray data, jshort len, jbyteArray recv) {
	int r = gun_on ? push(env, &gun, data, len) : EOFF;
	return r ? r : pull(env, &gun, recv);
}

J(Mini_1com_1write)(JNIEnv *env, jclass c, jbyteArray data, jshort len) {
	return push(env, &com, data, len);
}

J(Mini_1com_1read)(JNIEnv *env, jclass c, jbyteArray data) {
	return pull(env, &com, data);
}

J(Mini_1com_1read_1all)(JNIEnv *env, jclass c, jbyteArray data, jshortArray len) {
	int n = pull(env, &com, data);
	return n < 0 ? n : put_short(env, len, n);
}
