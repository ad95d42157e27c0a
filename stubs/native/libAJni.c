/*
 * Stand-in (stubs/) for the M71 terminal's driver library libAJni.so behind
 * slam.syd.ajni.AJniMethod: the same JNI functions, working on files instead of the terminal.
 * The card on the reader is the file named by READER_CARD (256 bytes of UTF-16LE fixed fields,
 * then the 1024-byte photo); the SIM is the text file named by READER_SIM (iccid=, imsi=,
 * smsc= lines; writes update it). Each name is read as a Java system property, else as an
 * environment variable. No such file: no card, no SIM.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TEXT_LENGTH 256
#define PHOTO_LENGTH 1024

/* name 30, sex 2, nation 4, birth 16, address 70, id number 36, authority 30, valid from 16, valid to 16 */
static const int widths[] = { 30, 2, 4, 16, 70, 36, 30, 16, 16 };
enum { NAME, SEX, NATION, BIRTH, ADDRESS, NUMBER, AUTHORITY, VALID_FROM, VALID_TO };

/* The whole file named by READER_CARD or READER_SIM, NUL-terminated (to free), or NULL. */
static char *input(JNIEnv *env, const char *name, char *path, long *length)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
	const char *text = getenv(name);
	if (value != NULL) {
		text = (*env)->GetStringUTFChars(env, value, NULL);
		snprintf(path, 1024, "%s", text);
		(*env)->ReleaseStringUTFChars(env, value, text);
	} else if (text != NULL) {
		snprintf(path, 1024, "%s", text);
	} else {
		return NULL;
	}
	FILE *file = fopen(path, "rb");
	if (file == NULL)
		return NULL;
	fseek(file, 0, SEEK_END);
	*length = ftell(file);
	rewind(file);
	char *data = malloc(*length + 1);
	*length = fread(data, 1, *length, file);
	data[*length] = 0;
	fclose(file);
	return data;
}

/* Fills a Java byte array: text, then pad up to the last byte, which stays 0. */
static void put_text(JNIEnv *env, jbyteArray array, const char *text, char pad)
{
	jsize size = (*env)->GetArrayLength(env, array);
	if (size == 0)
		return;
	char *bytes = malloc(size);
	memset(bytes, pad, size - 1);
	bytes[size - 1] = 0;
	size_t n = strlen(text);
	memcpy(bytes, text, n < (size_t) size - 1 ? n : (size_t) size - 1);
	(*env)->SetByteArrayRegion(env, array, 0, size, (jbyte *) bytes);
	free(bytes);
}

/* A Java byte array as a C string (up to its first NUL). */
static void get_text(JNIEnv *env, jbyteArray array, char *text, jsize size)
{
	jsize n = (*env)->GetArrayLength(env, array);
	if (n > size - 1)
		n = size - 1;
	(*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) text);
	text[n] = 0;
}

/* A length as two decimal digits, the form the callers print. */
static void put_length(JNIEnv *env, jbyteArray array, size_t length)
{
	char digits[3];
	snprintf(digits, sizeof digits, "%02d", (int) (length % 100));
	(*env)->SetByteArrayRegion(env, array, 0, 2, (jbyte *) digits);
}

/* One fixed field of the card, UTF-16LE to UTF-8, without its padding. */
static void field(const unsigned char *card, int index, char *out)
{
	int start = 0, end, n = 0, i;
	for (i = 0; i < index; i++)
		start += widths[i];
	end = start + widths[index];
	for (i = start; i + 1 < end; i += 2) {
		unsigned int c = card[i] | card[i + 1] << 8;
		if (c >= 0xD800 && c < 0xDC00 && i + 3 < end) {
			c = 0x10000 + ((c - 0xD800) << 10) + ((card[i + 2] | card[i + 3] << 8) - 0xDC00);
			i += 2;
		}
		if (c < 0x80) {
			out[n++] = c;
		} else if (c < 0x800) {
			out[n++] = 0xC0 | c >> 6;
			out[n++] = 0x80 | (c & 0x3F);
		} else if (c < 0x10000) {
			out[n++] = 0xE0 | c >> 12;
			out[n++] = 0x80 | (c >> 6 & 0x3F);
			out[n++] = 0x80 | (c & 0x3F);
		} else {
			out[n++] = 0xF0 | c >> 18;
			out[n++] = 0x80 | (c >> 12 & 0x3F);
			out[n++] = 0x80 | (c >> 6 & 0x3F);
			out[n++] = 0x80 | (c & 0x3F);
		}
	}
	while (n > 0 && (unsigned char) out[n - 1] <= ' ')
		n--;
	out[n] = 0;
}

static void put_field(JNIEnv *env, jobject info, const char *name, const char *text)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), name, "[B");
	put_text(env, (*env)->GetObjectField(env, info, id), text, 0);
}

/* The value of a key= line of the SIM file ("" when there is none); -1 when there is no SIM. */
static int sim_value(JNIEnv *env, const char *key, char *value, size_t size)
{
	char path[1024];
	long length;
	char *sim = input(env, "READER_SIM", path, &length);
	if (sim == NULL)
		return -1;
	size_t k = strlen(key), n;
	value[0] = 0;
	for (const char *line = sim; *line; ) {
		const char *end = line + strcspn(line, "\n");
		if (strncmp(line, key, k) == 0 && line[k] == '=') {
			n = end - line - k - 1;
			while (n > 0 && (unsigned char) line[k + n] <= ' ')
				n--;
			snprintf(value, size, "%.*s", (int) n, line + k + 1);
		}
		line = *end ? end + 1 : end;
	}
	free(sim);
	return 1;
}

/* Sets key=value in the SIM file, keeping its other lines; -1 when there is no SIM. */
static int sim_put(JNIEnv *env, const char *key, const char *value)
{
	char path[1024];
	long length;
	char *sim = input(env, "READER_SIM", path, &length);
	FILE *file = sim == NULL ? NULL : fopen(path, "w");
	if (file == NULL) {
		free(sim);
		return -1;
	}
	size_t k = strlen(key);
	int done = 0;
	for (char *line = sim; *line; ) {
		char *end = line + strcspn(line, "\n");
		if (strncmp(line, key, k) == 0 && line[k] == '=') {
			if (!done)
				fprintf(file, "%s=%s\n", key, value);
			done = 1;
		} else {
			fprintf(file, "%.*s\n", (int) (end - line), line);
		}
		line = *end ? end + 1 : end;
	}
	if (!done)
		fprintf(file, "%s=%s\n", key, value);
	fclose(file);
	free(sim);
	return 1;
}

/* The stand-in terminal is always there. */
JNIEXPORT jint JNICALL Java_slam_syd_ajni_AJniMethod_Mini_1Init(JNIEnv *env, jobject self)
{
	return 1;
}

/* Reads the card on the reader: 1, or -2 when there is none, -3 when its data is short. */
JNIEXPORT jint JNICALL Java_slam_syd_ajni_AJniMethod_Mini_1idcard_1read(JNIEnv *env, jobject self,
		jint timeout_ms, jobject info, jshortArray data_len, jbyteArray data)
{
	char path[1024], text[160], from[40], to[40];
	long length;
	unsigned char *card = (unsigned char *) input(env, "READER_CARD", path, &length);
	if (card == NULL)
		return -2;
	if (length < TEXT_LENGTH + PHOTO_LENGTH) {
		free(card);
		return -3;
	}
	static const struct { int index; const char *name; } texts[] = {
		{ NAME, "name" }, { BIRTH, "birthdate" }, { ADDRESS, "address" },
		{ NUMBER, "id_number" }, { AUTHORITY, "organize" } };
	for (size_t i = 0; i < sizeof texts / sizeof texts[0]; i++) {
		field(card, texts[i].index, text);
		put_field(env, info, texts[i].name, text);
	}
	field(card, VALID_FROM, from);
	field(card, VALID_TO, to);
	snprintf(text, sizeof text, "%s-%s", from, to);
	put_field(env, info, "valid_period", text);
	jclass type = (*env)->GetObjectClass(env, info);
	field(card, SEX, text);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, "sex", "I"), atoi(text));
	field(card, NATION, text);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, "nation", "I"), atoi(text));

	jsize n = (*env)->GetArrayLength(env, data);
	jshort copied = n < TEXT_LENGTH + PHOTO_LENGTH ? n : TEXT_LENGTH + PHOTO_LENGTH;
	(*env)->SetByteArrayRegion(env, data, 0, copied, (jbyte *) card);
	(*env)->SetShortArrayRegion(env, data_len, 0, 1, &copied);
	free(card);
	return 1;
}

/* The SIM's ICCID: 1, or -1 when there is no SIM. */
JNIEXPORT jint JNICALL Java_slam_syd_ajni_AJniMethod_Mini_1sim_1iccid_1get(JNIEnv *env, jobject self,
		jbyteArray iccid, jbyteArray iccid_len)
{
	char value[64];
	if (sim_value(env, "iccid", value, sizeof value) < 0)
		return -1;
	if (value[0] == 0)
		return -1;
	put_text(env, iccid, value, 0);
	put_length(env, iccid_len, strlen(value));
	return 1;
}

/*
 * Whether the SIM already holds an IMSI: check_res[0] 1 if so, 0 when blank. Both IMSI buffers
 * get the stored IMSI padded with F (all F on a blank SIM), their lengths as two digits.
 * 1, or -1 when there is no SIM.
 */
JNIEXPORT jint JNICALL Java_slam_syd_ajni_AJniMethod_Mini_1sim_1blank_1check(JNIEnv *env, jobject self,
		jbyte type, jbyteArray check_res, jbyteArray imsi1, jbyteArray imsi1_len,
		jbyteArray imsi2, jbyteArray imsi2_len)
{
	char imsi[64];
	if (sim_value(env, "imsi", imsi, sizeof imsi) < 0)
		return -1;
	jbyte check[2] = { imsi[0] != 0, 0 };
	(*env)->SetByteArrayRegion(env, check_res, 0, 2, check);
	put_text(env, imsi1, imsi, 'F');
	put_length(env, imsi1_len, strlen(imsi));
	put_text(env, imsi2, imsi, 'F');
	put_length(env, imsi2_len, strlen(imsi));
	return 1;
}

/* Writes the IMSI (the SIM file holds one, the same for 2G and 3G). */
JNIEXPORT jint JNICALL Java_slam_syd_ajni_AJniMethod_Mini_1sim_1imsi_1write(JNIEnv *env, jobject self,
		jbyteArray imsi1, jbyteArray imsi2)
{
	char imsi[64];
	get_text(env, imsi1, imsi, sizeof imsi);
	return sim_put(env, "imsi", imsi);
}

/* Writes the SMS centre number. */
JNIEXPORT jint JNICALL Java_slam_syd_ajni_AJniMethod_Mini_1sim_1smsc_1write(JNIEnv *env, jobject self,
		jbyteArray smsc, jbyte type)
{
	char number[64];
	get_text(env, smsc, number, sizeof number);
	return sim_put(env, "smsc", number);
}

/* The stand-in terminal runs no battery detection: nothing to stop. */
JNIEXPORT void JNICALL Java_slam_syd_ajni_AJniMethod_batteryDetExit(JNIEnv *env, jobject self)
{
}
