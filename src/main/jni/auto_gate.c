/* AutoGateProcessor's natives: the project's auto gate. The gate follows the noise floor, the
 * quietest 10 ms block level heard so far, and passes a frame unchanged when at least
 * fracThreshold of its blocks stand dbThreshold dB or more above that floor; other frames become
 * silence. */
#include <math.h>

#include "natives.h"

typedef struct {
	int block;          /* samples in a 10 ms block */
	float db_threshold;
	float frac_threshold;
	float floor_db;     /* quietest block level so far, dB below full scale */
} Gate;

JNIEXPORT jlong JNICALL Java_com_syrinex_sdk_audio_AutoGateProcessor_initialize(JNIEnv *env, jobject self,
		jint frameLength, jint frameRate, jfloat dbThreshold, jfloat fracThreshold)
{
	Gate *gate = calloc(1, sizeof(Gate));
	gate->block = frameRate / 100 > 0 ? frameRate / 100 : 1;
	gate->db_threshold = dbThreshold;
	gate->frac_threshold = fracThreshold;
	gate->floor_db = INFINITY;
	return (jlong)(intptr_t)gate;
}

static float block_db(const int16_t *samples, int n)
{
	double energy = 0;
	for (int i = 0; i < n; i++)
		energy += (double)samples[i] * samples[i];
	return (float)(10.0 * log10(energy / n / (32768.0 * 32768.0) + 1e-10));
}

JNIEXPORT jbyteArray JNICALL Java_com_syrinex_sdk_audio_AutoGateProcessor_process(JNIEnv *env, jobject self, jlong ptr,
		jbyteArray data, jint numberOfSamples)
{
	Gate *gate = (Gate *)(intptr_t)ptr;
	int count;
	int16_t *samples = read_samples(env, data, numberOfSamples, &count);
	int blocks = (count + gate->block - 1) / gate->block;
	float *levels = malloc(sizeof(float) * (blocks > 0 ? blocks : 1));
	for (int i = 0; i < blocks; i++) {
		int n = count - i * gate->block < gate->block ? count - i * gate->block : gate->block;
		levels[i] = block_db(samples + i * gate->block, n);
		if (levels[i] < gate->floor_db)
			gate->floor_db = levels[i];
	}
	int loud = 0;
	for (int i = 0; i < blocks; i++) {
		if (levels[i] >= gate->floor_db + gate->db_threshold)
			loud++;
	}
	jsize length = (*env)->GetArrayLength(env, data);
	jbyteArray result = (*env)->NewByteArray(env, length);
	if (blocks > 0 && loud >= gate->frac_threshold * blocks) {
		jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
		(*env)->SetByteArrayRegion(env, result, 0, length, bytes);
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	}
	free(levels);
	free(samples);
	return result;
}

JNIEXPORT void JNICALL Java_com_syrinex_sdk_audio_AutoGateProcessor_dispose(JNIEnv *env, jobject self, jlong ptr)
{
	free((Gate *)(intptr_t)ptr);
}
