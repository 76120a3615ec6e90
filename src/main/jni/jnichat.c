/*
 * libjnichat: the app's RTMP link on librtmp.
 *
 * LibChatNative holds the chat group's one connection: the app builds the AMF bodies itself and
 * this file only carries them. PlugflowThread's natives give each live push a connection of its own.
 */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <librtmp/log.h>
#include <librtmp/rtmp.h>

#define READ_WAIT_MS 100
#define READ_TRIES 10
#define OPENER_MS 1000

static pthread_mutex_t chat_lock = PTHREAD_MUTEX_INITIALIZER;
static RTMP *chat = NULL;
static char *chat_url = NULL;
/* The thread that opened the connection reads its answers (connect, join) first: other readers
 * get nothing while it has read within the last OPENER_MS. */
static pthread_t opener;
static long long opener_read_ms = 0;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void free_link(RTMP **r, char **url)
{
	if (*r) {
		RTMP_Close(*r);
		RTMP_Free(*r);
		*r = NULL;
	}
	free(*url);
	*url = NULL;
}

/* One message with the given body on stream id stream. */
static int send_body(RTMP *r, int channel, int stream, const jbyte *data, int size, int type, int time)
{
	RTMPPacket packet;
	int ok;
	if (!RTMPPacket_Alloc(&packet, size))
		return -1;
	packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
	packet.m_packetType = type;
	packet.m_nChannel = channel;
	packet.m_nTimeStamp = time;
	packet.m_hasAbsTimestamp = 0;
	packet.m_nInfoField2 = stream;
	packet.m_nBodySize = size;
	memcpy(packet.m_body, data, size);
	ok = RTMP_SendPacket(r, &packet, FALSE);
	RTMPPacket_Free(&packet);
	return ok ? 0 : -1;
}

static RTMP *open_link(JNIEnv *env, jstring url, char **copy)
{
	const char *curl = (*env)->GetStringUTFChars(env, url, NULL);
	RTMP *r;
	if (!curl)
		return NULL;
	*copy = strdup(curl);
	(*env)->ReleaseStringUTFChars(env, url, curl);
	r = RTMP_Alloc();
	RTMP_Init(r);
	if (!RTMP_SetupURL(r, *copy)) {
		RTMP_Free(r);
		free(*copy);
		*copy = NULL;
		return NULL;
	}
	return r;
}

JNIEXPORT jint JNICALL Java_com_example_vjrcmobile_jni_LibChatNative_connectRtmp(JNIEnv *env, jclass cls,
		jstring url, jbyteArray key, jint keylen)
{
	RTMPPacket connect;
	jint ret = -1;
	if (!url || !key || keylen <= 0 || keylen > (*env)->GetArrayLength(env, key))
		return -1;
	pthread_mutex_lock(&chat_lock);
	free_link(&chat, &chat_url);
	chat = open_link(env, url, &chat_url);
	if (chat && RTMPPacket_Alloc(&connect, keylen)) {
		connect.m_headerType = RTMP_PACKET_SIZE_LARGE;
		connect.m_packetType = RTMP_PACKET_TYPE_INVOKE;
		connect.m_nChannel = 0x03;
		connect.m_nTimeStamp = 0;
		connect.m_hasAbsTimestamp = 0;
		connect.m_nInfoField2 = 0;
		connect.m_nBodySize = keylen;
		(*env)->GetByteArrayRegion(env, key, 0, keylen, (jbyte *) connect.m_body);
		/* the app's own connect body goes out in place of librtmp's */
		if (RTMP_Connect(chat, &connect))
			ret = 0;
		RTMPPacket_Free(&connect);
	}
	if (ret != 0)
		free_link(&chat, &chat_url);
	opener = pthread_self();
	opener_read_ms = now_ms();
	pthread_mutex_unlock(&chat_lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_example_vjrcmobile_jni_LibChatNative_rtmpsendPacket(JNIEnv *env, jclass cls,
		jbyteArray data, jint size, jint type, jint time)
{
	jint ret = -1;
	jbyte *body;
	if (!data || size < 0 || size > (*env)->GetArrayLength(env, data))
		return -1;
	body = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&chat_lock);
	if (chat && RTMP_IsConnected(chat))
		ret = send_body(chat, 0x03, 0, body, size, type, time);
	pthread_mutex_unlock(&chat_lock);
	(*env)->ReleaseByteArrayElements(env, data, body, JNI_ABORT);
	return ret;
}

/* Reads one whole message; protocol control messages are answered here. */
static jbyteArray read_command(JNIEnv *env)
{
	RTMPPacket packet = { 0 };
	jbyteArray out = NULL;
	while (RTMP_IsConnected(chat) && RTMP_ReadPacket(chat, &packet)) {
		if (!RTMPPacket_IsReady(&packet))
			continue;
		if (packet.m_packetType == RTMP_PACKET_TYPE_INVOKE || packet.m_packetType == RTMP_PACKET_TYPE_FLEX_MESSAGE) {
			const char *body = packet.m_body;
			int size = packet.m_nBodySize;
			if (packet.m_packetType == RTMP_PACKET_TYPE_FLEX_MESSAGE && size > 0) {
				body++;
				size--;
			}
			out = (*env)->NewByteArray(env, size);
			if (out)
				(*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *) body);
			RTMPPacket_Free(&packet);
			return out;
		}
		RTMP_ClientPacket(chat, &packet);
		RTMPPacket_Free(&packet);
		if (chat->m_sb.sb_size <= 0)
			break;
	}
	RTMPPacket_Free(&packet);
	return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_example_vjrcmobile_jni_LibChatNative_readPacket(JNIEnv *env, jclass cls)
{
	int i;
	for (i = 0; i < READ_TRIES; i++) {
		jbyteArray out = NULL;
		int ready = 0;
		pthread_mutex_lock(&chat_lock);
		if (!chat || !RTMP_IsConnected(chat)) {
			pthread_mutex_unlock(&chat_lock);
			return NULL;
		}
		if (pthread_equal(opener, pthread_self())) {
			opener_read_ms = now_ms();
		} else if (now_ms() - opener_read_ms < OPENER_MS) {
			pthread_mutex_unlock(&chat_lock);
			return NULL;
		}
		if (chat->m_sb.sb_size > 0) {
			ready = 1;
		} else {
			struct pollfd fd = { RTMP_Socket(chat), POLLIN, 0 };
			ready = poll(&fd, 1, READ_WAIT_MS) > 0;
		}
		if (ready)
			out = read_command(env);
		if (pthread_equal(opener, pthread_self()))
			opener_read_ms = now_ms();
		pthread_mutex_unlock(&chat_lock);
		if (out)
			return out;
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_com_example_vjrcmobile_jni_LibChatNative_close(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&chat_lock);
	free_link(&chat, &chat_url);
	pthread_mutex_unlock(&chat_lock);
}

/* librtmp tells of a server that asks for a publisher's login only in its log. */
static int pub_auth = 0;

static void auth_log(int level, const char *fmt, va_list args)
{
	char line[512];
	vsnprintf(line, sizeof(line), fmt, args);
	if (strstr(line, "authmod") || strstr(line, "Authentication"))
		pub_auth = 1;
}

/* Each push has its own connection, handed to Java as a handle: 0 when it fails, -1 when the
 * server asks for a login. */
struct link {
	RTMP *r;
	char *url;
};

JNIEXPORT jlong JNICALL Java_com_selsatix_vjesmobile_thread_PlugflowThread_openPublish(JNIEnv *env, jclass cls,
		jstring url)
{
	struct link *pub = calloc(1, sizeof(*pub));
	pub->r = open_link(env, url, &pub->url);
	if (pub->r) {
		pub_auth = 0;
		RTMP_LogSetLevel(RTMP_LOGDEBUG);
		RTMP_LogSetCallback(auth_log);
		RTMP_EnableWrite(pub->r);
		if (RTMP_Connect(pub->r, NULL) && RTMP_ConnectStream(pub->r, 0))
			return (jlong) (intptr_t) pub;
		free_link(&pub->r, &pub->url);
	}
	free(pub);
	return pub_auth ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_selsatix_vjesmobile_thread_PlugflowThread_sendPublishPacket(JNIEnv *env, jclass cls,
		jlong handle, jbyteArray data, jint size, jint type, jint time)
{
	struct link *pub = (struct link *) (intptr_t) handle;
	jint ret;
	jbyte *body;
	if (!RTMP_IsConnected(pub->r) || !data || size < 0 || size > (*env)->GetArrayLength(env, data))
		return -1;
	body = (*env)->GetByteArrayElements(env, data, NULL);
	ret = send_body(pub->r, type == RTMP_PACKET_TYPE_AUDIO ? 0x05 : 0x04, pub->r->m_stream_id, body, size, type, time);
	(*env)->ReleaseByteArrayElements(env, data, body, JNI_ABORT);
	return ret;
}

JNIEXPORT void JNICALL Java_com_selsatix_vjesmobile_thread_PlugflowThread_closePublish(JNIEnv *env, jclass cls,
		jlong handle)
{
	struct link *pub = (struct link *) (intptr_t) handle;
	free_link(&pub->r, &pub->url);
	free(pub);
}
