/* WebRtcPreprocessor's natives: the WebRTC voice activity detector of libwebrtc_audio_processing,
 * whose package ships no header for it. */
#include "natives.h"

typedef struct WebRtcVadInst VadInst;
VadInst *WebRtcVad_Create(void);
int WebRtcVad_Init(VadInst *handle);
int WebRtcVad_set_mode(VadInst *handle, int mode);
int WebRtcVad_Process(VadInst *handle, int fs, const int16_t *audio_frame, size_t frame_length);
void WebRtcVad_Free(VadInst *handle);

JNIEXPORT jlong JNICALL Java_com_syrinex_sdk_audio_WebRtcPreprocessor_initialize(JNIEnv *env, jobject self)
{
	VadInst *vad = WebRtcVad_Create();
	if (vad != NULL && WebRtcVad_Init(vad) != 0) {
		WebRtcVad_Free(vad);
		vad = NULL;
	}
	return (jlong)(intptr_t)vad;
}

JNIEXPORT jboolean JNICALL Java_com_syrinex_sdk_audio_WebRtcPreprocessor_setMode(JNIEnv *env, jobject self, jlong handle, jint mode)
{
	return handle != 0 && WebRtcVad_set_mode((VadInst *)(intptr_t)handle, mode) == 0;
}

/* Returns how many of the chunks of framelength samples hold voice. */
JNIEXPORT jint JNICALL Java_com_syrinex_sdk_audio_WebRtcPreprocessor_hasVoiceAudio(JNIEnv *env, jobject self, jlong handle,
		jint fs, jbyteArray data, jint chunks, jint framelength)
{
	int count;
	int voiced = 0;
	if (handle == 0 || framelength <= 0)
		return 0;
	int16_t *samples = read_samples(env, data, chunks * framelength, &count);
	for (int offset = 0; offset + framelength <= count; offset += framelength) {
		if (WebRtcVad_Process((VadInst *)(intptr_t)handle, fs, samples + offset, framelength) > 0)
			voiced++;
	}
	free(samples);
	return voiced;
}

JNIEXPORT void JNICALL Java_com_syrinex_sdk_audio_WebRtcPreprocessor_dispose(JNIEnv *env, jobject self, jlong handle)
{
	if (handle != 0)
		WebRtcVad_Free((VadInst *)(intptr_t)handle);
}
