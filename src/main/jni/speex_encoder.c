/* SpeexAudioEncoder's natives: libspeex, narrowband at 8000 Hz and wideband at 16000 Hz. */
#include <string.h>
#include <speex/speex.h>

#include "natives.h"

typedef struct {
	void *state;
	SpeexBits bits;
	int frame_size;
} Encoder;

JNIEXPORT jlong JNICALL Java_com_syrinex_sdk_audio_SpeexAudioEncoder_initialize(JNIEnv *env, jobject self, jint frameLength, jint frameRate)
{
	Encoder *encoder = calloc(1, sizeof(Encoder));
	encoder->state = speex_encoder_init(speex_lib_get_mode(frameRate >= 16000 ? SPEEX_MODEID_WB : SPEEX_MODEID_NB));
	speex_encoder_ctl(encoder->state, SPEEX_GET_FRAME_SIZE, &encoder->frame_size);
	speex_bits_init(&encoder->bits);
	return (jlong)(intptr_t)encoder;
}

/* Encodes the samples one Speex frame after another (the last one padded with silence) and
 * returns the encoded frames one after another. */
JNIEXPORT jbyteArray JNICALL Java_com_syrinex_sdk_audio_SpeexAudioEncoder_process(JNIEnv *env, jobject self, jlong ptr, jbyteArray data, jint length)
{
	Encoder *encoder = (Encoder *)(intptr_t)ptr;
	int count;
	int16_t *samples = read_samples(env, data, length, &count);
	int frames = (count + encoder->frame_size - 1) / encoder->frame_size;
	int16_t *frame = malloc(sizeof(int16_t) * encoder->frame_size);
	char *out = malloc(frames * encoder->frame_size * 2 + 1);
	int size = 0;
	for (int i = 0; i < frames; i++) {
		int n = count - i * encoder->frame_size;
		if (n > encoder->frame_size)
			n = encoder->frame_size;
		memset(frame, 0, sizeof(int16_t) * encoder->frame_size);
		memcpy(frame, samples + i * encoder->frame_size, sizeof(int16_t) * n);
		speex_bits_reset(&encoder->bits);
		speex_encode_int(encoder->state, frame, &encoder->bits);
		size += speex_bits_write(&encoder->bits, out + size, encoder->frame_size * 2);
	}
	jbyteArray result = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *)out);
	free(out);
	free(frame);
	free(samples);
	return result;
}

JNIEXPORT void JNICALL Java_com_syrinex_sdk_audio_SpeexAudioEncoder_dispose(JNIEnv *env, jobject self, jlong ptr)
{
	Encoder *encoder = (Encoder *)(intptr_t)ptr;
	if (encoder == NULL)
		return;
	speex_bits_destroy(&encoder->bits);
	speex_encoder_destroy(encoder->state);
	free(encoder);
}
