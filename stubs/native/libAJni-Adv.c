/*
 * Stand-in for the terminal's device library /data/so/libAJni-Adv.so behind
 * slam.syd.cjni.CjniAdvance: a fingerprint module, a QR code scanner and a magnetic card reader.
 * What they read comes from files named by a Java system property or, failing that, the
 * environment variable of the same name: READER_FINGER (the finger on the sensor: the file's
 * bytes are its image, their first 255 bytes its feature), READER_QRCODE (the code's text),
 * READER_MAGCARD (one line per track, up to 4). Fingerprint templates (ids 0-255) are kept in
 * memory. Returns: 0 or a length when done, -1 bad argument, -2 no finger or no data,
 * -3 no match.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EARG -1
#define ENODATA -2
#define ENOMATCH -3
#define FEAT 255
#define J(name) JNIEXPORT jint JNICALL Java_slam_syd_cjni_CjniAdvance_##name

static unsigned char image[65536], chars[2][FEAT], tmpl[256][FEAT];
static int image_len, chars_len[2], tmpl_len[256];

static int input(JNIEnv *env, const char *name, unsigned char *buf, int cap) {
	char path[4096];
	const char *p;
	FILE *f;
	int n;
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
	if (v) {
		p = (*env)->GetStringUTFChars(env, v, NULL);
		snprintf(path, sizeof path, "%s", p);
		(*env)->ReleaseStringUTFChars(env, v, p);
		p = path;
	} else {
		p = getenv(name);
	}
	if (!p || !(f = fopen(p, "rb"))) return ENODATA;
	n = (int)fread(buf, 1, cap, f);
	fclose(f);
	return n > 0 ? n : ENODATA;
}

static int put(JNIEnv *env, jbyteArray a, const unsigned char *buf, int n) {
	if (!a || (*env)->GetArrayLength(env, a) < n) return EARG;
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)buf);
	return n;
}

/* fingerprint module */

static int capture(JNIEnv *env) {
	int n = input(env, "READER_FINGER", image, sizeof image);
	image_len = n > 0 ? n : 0;
	return n;
}

J(Mini_1fingerprints_1detect)(JNIEnv *env, jclass c) {
	return capture(env) < 0 ? ENODATA : 0;
}

J(Mini_1fingerprints_1getimage)(JNIEnv *env, jclass c, jbyte timeout_s, jbyteArray img) {
	int n = capture(env);
	if (n < 0) return n;
	if (!img) return EARG;
	if (n > (*env)->GetArrayLength(env, img)) n = (*env)->GetArrayLength(env, img);
	return put(env, img, image, n);
}

/* the feature of the image goes to char buffer buf_id (1 or 2) */
J(Mini_1fingerprints_1Featclt)(JNIEnv *env, jclass c, jbyte buf_id, jbyte get_image, jbyte len_h) {
	int b = buf_id - 1, n;
	if (b != 0 && b != 1) return EARG;
	if ((get_image || !image_len) && (n = capture(env)) < 0) return n;
	chars_len[b] = image_len < FEAT ? image_len : FEAT;
	memcpy(chars[b], image, chars_len[b]);
	return chars_len[b];
}

/* stores the feature in char buffer mode (1 or 2) as template fingerprint_id */
J(Mini_1fingerprints_1save)(JNIEnv *env, jclass c, jbyte id, jbyte mode) {
	int b = mode - 1, t = (unsigned char)id;
	if (b != 0 && b != 1) return EARG;
	if (!chars_len[b]) return ENODATA;
	memcpy(tmpl[t], chars[b], chars_len[b]);
	tmpl_len[t] = chars_len[b];
	return 0;
}

J(Mini_1fingerprints_1verifycont)(JNIEnv *env, jclass c, jbyte id, jbyteArray feature, jbyte feature_len) {
	unsigned char f[FEAT];
	int t = (unsigned char)id, n = (unsigned char)feature_len;
	if (!feature || (*env)->GetArrayLength(env, feature) < n) return EARG;
	if (!tmpl_len[t]) return ENODATA;
	(*env)->GetByteArrayRegion(env, feature, 0, n, (jbyte *)f);
	return n == tmpl_len[t] && !memcmp(f, tmpl[t], n) ? 0 : ENOMATCH;
}

/* the count, high byte first when there is room for two */
J(Mini_1fingerprints_1GetCount)(JNIEnv *env, jclass c, jbyteArray count) {
	unsigned char n[2] = { 0, 0 };
	int i, k = 0;
	for (i = 0; i < 256; i++) k += tmpl_len[i] > 0;
	n[0] = k >> 8;
	n[1] = k & 0xFF;
	if (!count || (*env)->GetArrayLength(env, count) < 1) return EARG;
	i = (*env)->GetArrayLength(env, count) > 1;
	put(env, count, n + 1 - i, 1 + i);
	return 0;
}

J(Mini_1fingerprints_1del)(JNIEnv *env, jclass c, jbyte start_id, jbyte count) {
	int s = (unsigned char)start_id, n = (unsigned char)count;
	if (s + n > 256) return EARG;
	while (n--) tmpl_len[s + n] = 0;
	return 0;
}

/* QR code and magnetic card */

J(Mini_1Scan_1Qrcode)(JNIEnv *env, jclass c, jbyte timeout_s, jbyteArray data, jshortArray len) {
	unsigned char buf[4096];
	jshort n = (jshort)input(env, "READER_QRCODE", buf, sizeof buf);
	while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r')) n--;
	if (!len || (*env)->GetArrayLength(env, len) < 1) return EARG;
	if (n <= 0) {
		n = 0;
		(*env)->SetShortArrayRegion(env, len, 0, 1, &n);
		return ENODATA;
	}
	if (put(env, data, buf, n) < 0) return EARG;
	(*env)->SetShortArrayRegion(env, len, 0, 1, &n);
	return 0;
}

/* the tracks go one after another into track_buf, each length into its own holder */
J(Mini_1magnetic_1swipe)(JNIEnv *env, jclass c, jbyte timeout_s, jbyteArray track_buf, jbyteArray t1, jbyteArray t2, jbyteArray t3, jbyteArray t4) {
	unsigned char buf[1024], out[1024];
	jbyteArray lens[4] = { t1, t2, t3, t4 };
	int n = input(env, "READER_MAGCARD", buf, sizeof buf), i, at = 0, o = 0, k;
	for (i = 0; i < 4; i++) {
		for (k = 0; at + k < n && buf[at + k] != '\n'; k++) ;
		jbyte l = (jbyte)(k > 0 && buf[at + k - 1] == '\r' ? k - 1 : k);
		if (k > 255 || (lens[i] && put(env, lens[i], (unsigned char *)&l, 1) < 0)) return EARG;
		memcpy(out + o, buf + at, (unsigned char)l);
		o += (unsigned char)l;
		at += k + 1;
		if (at > n) at = n;
	}
	if (n < 0 || o == 0) return ENODATA;
	return put(env, track_buf, out, o) < 0 ? EARG : 0;
}
